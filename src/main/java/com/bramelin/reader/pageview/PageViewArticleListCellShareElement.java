/*
 * Styles a share entry cell in an article list and opens the share screen for the bound article
 * when tapped. After inflation it applies the dynamic config's share icon (or a bundled share
 * drawable), text color and background when that config is present and valid. setOnClick attaches
 * a tap handler only for ContentArticle items. The handler starts the application's share activity
 * and then closes the hosting activity.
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
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.DynamicImage;

public class PageViewArticleListCellShareElement extends RelativeLayout{
	public TextView titleTextView;
	public ImageView iconImageView;
	
	ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
	
	public PageViewArticleListCellShareElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
    	iconImageView = (ImageView)findViewById(R.id.iconImageView);
    	
    	// With a missing or invalid config the layout's own icon and colors are kept. A color
    	// string that Color.parseColor cannot read throws IllegalArgumentException during
    	// inflation.
    	if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
		{
	    	if(app.dynamicConfigFile.getImages().containsKey("listViewShareImage"))
	    	{
	    		DynamicImage shareImage = app.dynamicConfigFile.getImages().get("listViewShareImage");
				if(iconImageView != null)
				{
					shareImage.loadImage(iconImageView);
				}
	    	}
	    	else
	    	{
				if(iconImageView != null)
				{
					iconImageView.setImageResource(R.drawable.share);
				}
	    	}
	    	
			if(app.dynamicConfigFile.getColorsList().containsKey("listViewShareTextColor") && titleTextView != null)
			{
				String color = app.dynamicConfigFile.getColorsList().get("listViewShareTextColor");
				titleTextView.setTextColor(Color.parseColor(color));
			}
			
			if(app.dynamicConfigFile.getColorsList().containsKey("listViewShareBackground"))
			{
				String color = app.dynamicConfigFile.getColorsList().get("listViewShareBackground");
				this.setBackgroundColor(Color.parseColor(color));
			}
		}
	}
	
	public void setOnClick(final Content article)
	{
		setOnClickListener(null);//clear the previous listener
		// Other content types end up with no listener at all, because the previous one was just
		// cleared.
		if(article instanceof ContentArticle)
		{
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showShareScreenForArticle((ContentArticle)article);
				}
			});
		}
	}
	
	protected void showShareScreenForArticle(ContentArticle contentArticle)
	{
		ReaderLibApplicationBase appBase = ReaderLibApplicationBase.getInstance();
		Intent intent = new Intent();
		
        Context context = getContext();
		intent.setClass(context, appBase.getShareClass());
		intent.putExtra("ARTICLE_URL", contentArticle.getUrl());
		// ARTICLE_LOADED is always sent as true from here, and the URL tells the share screen
		// which article it works on.
		intent.putExtra("ARTICLE_LOADED", true);
		context.startActivity(intent);
		((Activity)(context)).finish();
	}
}
