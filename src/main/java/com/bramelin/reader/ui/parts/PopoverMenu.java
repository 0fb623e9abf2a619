/*
 * Builds a popover on top of QuickActionWidget that offers sharing to Facebook, Twitter and
 * LinkedIn. The constructor inflates the menu layout, keeps its content container, and wires the
 * share entries through initButtons. The context must be a ContentWebViewBase, otherwise the cast
 * throws. Each wired entry checks connectivity, records an event, and starts the comments activity
 * class supplied by the application; when offline it shows the no-internet dialog instead.
 * onMeasureAndLayout places the popover above or below its anchor, whichever side has more room.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.List;

public class PopoverMenu extends QuickActionWidget
{
	protected LinearLayout content;
	protected DisplayMetrics metrics;

	ReaderLibApplicationBase readerLibApplicationBase;

	/**
	 * Serves both as the context that launches the share activities and as the target for event
	 * tracking.
	 */
	ContentWebViewBase readerActivityBase;
	
	public PopoverMenu(Context context)
	{
		super(context);
		
		this.setContentView(R.layout.menu_popover);
		
		this.content = (LinearLayout) getContentView().findViewById(R.id.content);
		
		this.metrics = context.getResources().getDisplayMetrics();

		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();

		readerActivityBase = (ContentWebViewBase) context;

		this.setFocusable(true);
		this.setTouchable(true);
		
		initButtons();
	}

	/**
	 * The listener is attached only when non-null, so a view can be added without click handling.
	 */
	public void addViewToContent(View v, View.OnClickListener clickListener)
	{
		this.content.addView(v);

		if (clickListener != null)
		{
			v.setOnClickListener(clickListener);
		}
	}

	public void initButtons()
	{
		// A valid dynamic config file enables each entry separately. If that file is missing or
		// invalid, the static socialMedia_Enabled flag wires all three at once. If that flag is
		// also false, no listener is set and the entries remain as the layout defines them.
		if (VarsBase.useDynamicConfigFile && readerLibApplicationBase.dynamicConfigFile != null && readerLibApplicationBase.dynamicConfigFile.isValid())
		{
			if (readerLibApplicationBase.dynamicConfigFile.getSocialMediaFacebookEnable())
			{
				setupFacebook();
			}
			else
			{
				// A disabled entry is removed from layout with GONE, and the content container's
				// background is cleared.
				getContentView().findViewById(R.id.facebook_content).setVisibility(View.GONE);
				getContentView().findViewById(R.id.content).setBackground(null);
			}

			if (readerLibApplicationBase.dynamicConfigFile.getSocialMediaTwitterEnable())
			{
				setupTwitter();
			}
			else
			{
				getContentView().findViewById(R.id.twitter_content).setVisibility(View.GONE);
				getContentView().findViewById(R.id.content).setBackground(null);
			}

			if (readerLibApplicationBase.dynamicConfigFile.getSocialMediaLinkedinEnable())
			{
				setupLinkedin();
			}
			else
			{
				getContentView().findViewById(R.id.linkedin_content).setVisibility(View.GONE);
				getContentView().findViewById(R.id.content).setBackground(null);
			}
		}
		else if (VarsBase.socialMedia_Enabled)
		{
			setupFacebook();

			setupTwitter();

			setupLinkedin();
		}
	}

	/**
	 * Left empty because the entries come from the inflated layout rather than from QuickAction
	 * objects.
	 */
	@Override
	protected void populateQuickActions(List<QuickAction> quickActions)
	{
	}

	/**
	 * Measures the content at full screen width to get its height, then picks the side with more
	 * space; the arrow offset pulls the popover toward the anchor either way. For a 1920 px screen
	 * and an anchor spanning 1200 to 1300, 1200 > 620, so the popover goes above at Y = 1200 -
	 * height + offset.
	 */
	@Override
	protected void onMeasureAndLayout(Rect anchorRect, View contentView)
	{
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(), View.MeasureSpec.EXACTLY), ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = contentView.getMeasuredHeight();
		int offset = getArrowOffsetY();
		boolean onTop = (anchorRect.top > getScreenHeight() - anchorRect.bottom);
 
		int finalPositionY = onTop ? anchorRect.top - rootHeight + offset : anchorRect.bottom - offset;
 
		setWidgetSpecs(finalPositionY, onTop);
	}

	/**
	 * setupLinkedin and setupTwitter follow the same pattern, differing only in the event label
	 * and the activity class.
	 */
	public void setupFacebook()
	{
		getContentView().findViewById(R.id.share_menu_facebook).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (readerLibApplicationBase.isNetworkAvailable())
				{
					readerActivityBase.trackEventOfType("Facebook comment");

					Intent intent = new Intent();
					intent.setClass(readerActivityBase,readerLibApplicationBase.getFacebookCommentsClass());
					readerActivityBase.startActivity(intent);
				}
				else
					readerLibApplicationBase.showInternetDialog(readerActivityBase);
			}
		});
	}

	public void setupLinkedin()
	{
		getContentView().findViewById(R.id.share_menu_linkedin).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (readerLibApplicationBase.isNetworkAvailable())
				{
					readerActivityBase.trackEventOfType("LinkedIn comment");

					Intent intent = new Intent();
					intent.setClass(readerActivityBase,readerLibApplicationBase.getLinkedInCommentsClass());
					readerActivityBase.startActivity(intent);
				}
				else
					readerLibApplicationBase.showInternetDialog(readerActivityBase);

			}
		});
	}

	public void setupTwitter()
	{
		getContentView().findViewById(R.id.share_menu_twitter).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (readerLibApplicationBase.isNetworkAvailable())
				{
					readerActivityBase.trackEventOfType("Twitter comment");

					Intent intent = new Intent();
					intent.setClass(readerActivityBase,readerLibApplicationBase.getTwitterCommentsClass());
					readerActivityBase.startActivity(intent);
				}
				else
					readerLibApplicationBase.showInternetDialog(readerActivityBase);
			}
		});
	}
}
