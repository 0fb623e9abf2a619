/*
 * Gives an article list entry layout typed handles to its child views: once inflation finishes, it
 * looks up the title and teaser text, the preview tile, the overlay, the main layout and three
 * media indicator icons, and stores them in public fields for callers to fill.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;

public class ArticleListEntryView extends RelativeLayout {
	public TextView txtNodeTitle;
	public TextView txtNodeTeaser;
	public ImageViewTile imageViewTile;
	public View overlay;
	public ImageView audioMultimediaIcon;
	public ImageView videoMultimediaIcon;
	public ImageView galleryMultimediaIcon;
	
	
	public ViewGroup mainLayout;
	
	public ArticleListEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These lookups run after super.onFinishInflate, when the children exist. Any id that is
		// not found leaves its field null.
		this.overlay = (View)findViewById(R.string.overlay);
		this.mainLayout = (ViewGroup)findViewById(R.string.mainLayout);
		
		this.txtNodeTitle = (TextView)findViewById(R.string.txtNodeTitleId);
		this.txtNodeTeaser = (TextView)findViewById(R.string.txtNodeTeaserId);
		this.imageViewTile = (ImageViewTile)findViewById(R.string.previewImageId);
		
		this.audioMultimediaIcon = (ImageView)findViewById(R.string.audioIndicatorIcon);
		this.videoMultimediaIcon = (ImageView)findViewById(R.string.videoIndicatorIcon);
		this.galleryMultimediaIcon = (ImageView)findViewById(R.string.galleryIndicatorIcon);
	}
	
}
