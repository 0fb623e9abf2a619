/*
 * Shows a popup beside an anchor view, with the actions and the vertical position left to
 * subclasses. show() needs a content view, records the anchor's screen rectangle, fills the action
 * list on the first show only, then runs onMeasureAndLayout and checks that it called
 * setWidgetSpecs before placing the popup at the y it stored. Screen size and arrow offset are
 * read once, in the constructor.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window shown next to an anchor view. Subclasses fill in the actions and decide the vertical position
 * in onMeasureAndLayout, which must end with a call to setWidgetSpecs.
 */
public abstract class QuickActionWidget extends PopupWindow
{
	private static final int ARROW_OFFSET_DP = 5;

	private final int[] mLocation = new int[2];
	private final Rect mRect = new Rect();

	private Context mContext;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mArrowOffsetY;
	private int mPopupY;
	private boolean mIsDirty = true;
	private boolean mMeasured;
	private List<QuickAction> mQuickActions = new ArrayList<QuickAction>();

	public QuickActionWidget(Context context)
	{
		super(context);
		mContext = context;

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		// Converts 5 dp to pixels, rounded to the nearest pixel: at density 1.5 this is 7.5 + 0.5
		// = 8.
		mArrowOffsetY = (int) (ARROW_OFFSET_DP * metrics.density + 0.5f);
	}

	public void setContentView(int layoutId)
	{
		setContentView(LayoutInflater.from(mContext).inflate(layoutId, null));
	}

	protected int getScreenWidth()
	{
		return mScreenWidth;
	}

	protected int getScreenHeight()
	{
		return mScreenHeight;
	}

	public int getArrowOffsetY()
	{
		return mArrowOffsetY;
	}

	/**
	 * Called by onMeasureAndLayout with the final y position of the popup.
	 */
	protected void setWidgetSpecs(int popupY, boolean isOnTop)
	{
		mPopupY = popupY;
		// Marks the layout as done; show() checks this flag to catch a subclass that never reports
		// a position.
		mMeasured = true;
	}

	public void show(View anchor)
	{
		final View contentView = getContentView();
		if (contentView == null)
		{
			throw new IllegalStateException("setContentView was not called");
		}

		// The popup draws its own background.
		setBackgroundDrawable(new ColorDrawable(0));

		anchor.getLocationOnScreen(mLocation);
		// Screen coordinates of the anchor: one at (100, 200) and 50 x 30 px gives the rectangle
		// (100, 200, 150, 230).
		mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.getWidth(), mLocation[1] + anchor.getHeight());

		if (mIsDirty)
		{
			populateQuickActions(mQuickActions);
			mIsDirty = false;
		}

		// Reset before every layout, so a flag left over from an earlier show cannot pass the
		// check below.
		mMeasured = false;
		onMeasureAndLayout(mRect, contentView);
		if (!mMeasured)
		{
			throw new IllegalStateException("onMeasureAndLayout() did not call setWidgetSpecs()");
		}

		// The popup is placed at x 0, at the y the subclass set.
		showAtLocation(anchor, Gravity.NO_GRAVITY, 0, mPopupY);
	}

	protected abstract void populateQuickActions(List<QuickAction> quickActions);

	protected abstract void onMeasureAndLayout(Rect anchorRect, View contentView);
}
