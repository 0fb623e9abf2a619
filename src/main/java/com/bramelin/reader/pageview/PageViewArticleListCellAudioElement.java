/*
 * Styles an audio entry cell in an article list and makes tapping it play the linked audio. After
 * inflation it finds its title and icon children. When the application's dynamic config file is
 * present and valid, it applies a configured icon or a bundled audio drawable, plus a text color
 * and a background. setOnClick then binds a content item: the tap resolves the item's URL to audio
 * through the current issue and hands it to the hosting reader activity for playback.
 */
package com.bramelin.reader.pageview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.DynamicImage;

public class PageViewArticleListCellAudioElement extends RelativeLayout{	
	public TextView titleTextView;
	public ImageView iconImageView;
	
	ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
	
	public PageViewArticleListCellAudioElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
    	iconImageView = (ImageView)findViewById(R.id.iconImageView);
    	
		// Without a valid config nothing below runs, so the icon and colors stay as the layout
		// defines them. Color.parseColor throws IllegalArgumentException for a string it cannot
		// read, and that exception would come out of inflation.
		if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
		{
			if(app.dynamicConfigFile != null && 
					app.dynamicConfigFile.isValid() && 
					app.dynamicConfigFile.getImages().containsKey("listViewAudioImage"))
			{
				DynamicImage audioImage = app.dynamicConfigFile.getImages().get("listViewAudioImage");
				if(iconImageView != null)
				{
					audioImage.loadImage(iconImageView);
				}
			}
			else
			{
				if(iconImageView != null)
				{
					iconImageView.setImageResource(R.drawable.audio);
				}
			}
			
			if(app.dynamicConfigFile.getColorsList().containsKey("listViewAudioTextColor") && titleTextView != null)
			{
				String color = app.dynamicConfigFile.getColorsList().get("listViewAudioTextColor");
				titleTextView.setTextColor(Color.parseColor(color));
			}
			
			if(app.dynamicConfigFile.getColorsList().containsKey("listViewAudioBackground"))
			{
				String color = app.dynamicConfigFile.getColorsList().get("listViewAudioBackground");
				this.setBackgroundColor(Color.parseColor(color));
			}
		}
	}

	public void setOnClick(final Content mmItem)
	{
		setOnClickListener(null);//clear the previous listener
		setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				
				// The view's context must be a ReaderActivityBase, and this cast sits outside the
				// try, so a different context is not caught below.
				ReaderActivityBase readerActivity = (ReaderActivityBase)(PageViewArticleListCellAudioElement.this.getContext());
				ReaderLibApplicationBase app = (ReaderLibApplicationBase) readerActivity.getApplication();
				
				try
				{
					ContentAudio contentAudio = app.currentSelectedIssue.getIssueDcsm().getContentExternalAudio(mmItem.getUrl());
					// A null or empty audio title takes the list item's title instead, so the
					// player is not handed a blank label.
					if(contentAudio.getTitle() == null || contentAudio.getTitle().length() == 0)
					{
						contentAudio.setTitle(mmItem.getTitle());
					}
					readerActivity.PlayContentAudio(contentAudio);
				}
				catch (Exception e)
				{
					// Any failure in the lookup or in playback is only logged, and the tap then
					// does nothing visible.
					e.printStackTrace();
				}
			}
		});
	}
}
