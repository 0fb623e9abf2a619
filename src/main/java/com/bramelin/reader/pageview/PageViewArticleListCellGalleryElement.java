/*
 * Styles a gallery entry cell in an article list and opens the article's image gallery when
 * tapped. After inflation it applies the dynamic config's gallery icon (falling back to a bundled
 * slideshow drawable), text color and background, but only when that config is present and valid.
 * setOnClick binds content, and only ContentArticle items get a tap handler. That handler launches
 * the application's gallery screen for the article.
 */
package com.bramelin.reader.pageview;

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
import com.bramelin.reader.lib.model.Gallery;

public class PageViewArticleListCellGalleryElement extends RelativeLayout{
	public TextView titleTextView;
	public ImageView iconImageView;
	
	ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
	
	public PageViewArticleListCellGalleryElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		titleTextView = (TextView)findViewById(R.id.titleTextView);
    	iconImageView = (ImageView)findViewById(R.id.iconImageView);
		
    	if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
		{
	    	if(app.dynamicConfigFile.getImages().containsKey("listViewGaleryImage"))
	    	{
	    		DynamicImage galeryImage = app.dynamicConfigFile.getImages().get("listViewGaleryImage");
				if(iconImageView != null)
				{
					galeryImage.loadImage(iconImageView);
				}
	    	}
	    	else
	    	{
				if(iconImageView != null)
				{
					iconImageView.setImageResource(R.drawable.slideshow);
				}
	    	}
	    	
	    	if(app.dynamicConfigFile.getColorsList().containsKey("listViewGaleryTextColor") && titleTextView != null)
			{
				String color = app.dynamicConfigFile.getColorsList().get("listViewGaleryTextColor");
				titleTextView.setTextColor(Color.parseColor(color));
			}
	    	
	    	if(app.dynamicConfigFile.getColorsList().containsKey("listViewGaleryBacground"))
			{
				String color = app.dynamicConfigFile.getColorsList().get("listViewGaleryBacground");
				this.setBackgroundColor(Color.parseColor(color));
			}
		}
	}
	
	public void setOnClick(final Content article)
	{
		setOnClickListener(null);//clear the previous listener
		// The listener was cleared just before, so a non-article item leaves the cell with no tap
		// action rather than the previous item's.
		if(article instanceof ContentArticle)
		{
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showGalleryForArticle((ContentArticle)article);
				}
			});
		}
	}
	
	protected void showGalleryForArticle(ContentArticle contentArticle)
	{
		Gallery gallery = contentArticle.getGallery();
		// A null or empty gallery makes the tap do nothing, which also keeps get(0) below from
		// running on an empty list.
		if(gallery != null && !gallery.isEmpty() )
		{
			ReaderLibApplicationBase appBase = ReaderLibApplicationBase.getInstance();
			Intent intent = new Intent();
			Context context = getContext();
			// The target activity class is supplied by the application object rather than fixed
			// here.
			intent.setClass(context, appBase.getGalleryClass());
			// The gallery opens on its first item.
			intent.putExtra("DEFAULT_ITEM_URL", gallery.getItems().get(0).getContentItem().getUrl());								
			// The receiving screen gets the article as its URL, not as the object itself.
			intent.putExtra("ARTICLE_URL", contentArticle.getUrl());
			context.startActivity(intent);
		}
	}
}
