/*
 * Styles a video entry cell in an article list and opens the bound video in the application's
 * article web view when tapped. After inflation it applies the dynamic config's video icon (or a
 * bundled video drawable), text color and background, only when the config is present and valid.
 * The tap handler resolves the item's URL to a video through the current issue. It stores the
 * result in the application's currentSelectedArticle field and then starts the web view activity.
 */
package com.bramelin.reader.pageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.bramelin.reader.lib.model.DynamicImage;

public class PageViewArticleListCellVideoElement extends RelativeLayout{
	
	public TextView titleTextView;
	public ImageView iconImageView;
	
	ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
	
	public PageViewArticleListCellVideoElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
    	iconImageView = (ImageView)findViewById(R.id.iconImageView);
    	
    	if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
		{
    		if(app.dynamicConfigFile.getImages().containsKey("listViewVideoImage"))
        	{
        		DynamicImage videoImage = app.dynamicConfigFile.getImages().get("listViewVideoImage");
    			if(iconImageView != null)
    			{
    				videoImage.loadImage(iconImageView);
    			}
        	}
        	else
        	{
    			if(iconImageView != null)
    			{
    				iconImageView.setImageResource(R.drawable.video);
    			}
        	}
        	
    		if(app.dynamicConfigFile.getColorsList().containsKey("listViewVideoTextColor") && titleTextView != null)
    		{
    			String color = app.dynamicConfigFile.getColorsList().get("listViewVideoTextColor");
    			titleTextView.setTextColor(Color.parseColor(color));
    		}
        	
        	if(app.dynamicConfigFile.getColorsList().containsKey("listViewVideoBackground"))
    		{
    			String color = app.dynamicConfigFile.getColorsList().get("listViewVideoBackground");
    			this.setBackgroundColor(Color.parseColor(color));
    		}
		}
	}

	public void setOnClick(final Content mmContentItem)
	{
		setOnClickListener(null);//clear the previous listener
		// Any content item gets a listener here; whether its URL resolves to a video is only found
		// out on the tap.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ReaderActivityBase readerActivity = (ReaderActivityBase)(PageViewArticleListCellVideoElement.this.getContext());
				ReaderLibApplicationBase app = (ReaderLibApplicationBase) readerActivity.getApplication();
				
				try
				{
					// The intent carries only a flag, so the chosen video reaches the next screen
					// through app.currentSelectedArticle. This assignment therefore has to come
					// before the activity starts.
					app.currentSelectedArticle = app.currentSelectedIssue.getIssueDcsm().getContentExternalVideo(mmContentItem.getUrl());
                	Intent intent = new Intent();
            		intent.putExtra("displayVideoArticle", true);
					intent.setClass(readerActivity, app.getArticleWebViewClass());
                    ((Activity)(PageViewArticleListCellVideoElement.this.getContext())).startActivity(intent);
				}
				catch (Exception e)
				{
					// A failed lookup or launch is only logged, and no screen opens.
					e.printStackTrace();
				}
			}
		});
	}
}
