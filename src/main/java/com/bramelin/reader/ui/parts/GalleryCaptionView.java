/*
 * Shows a gallery item's name and an HTML caption. The caption is rendered in a WebView with
 * styles loaded once from the galleryCaption.css asset, and the whole view is hidden when the
 * caption is blank.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;

import java.io.IOException;

public class GalleryCaptionView extends LinearLayout {

	private String itemCaptionStr = "";
	private String cssStylesTag = "";
	private static final String TAG = GalleryCaptionView.class.getSimpleName();
	
	public GalleryCaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		try {
			cssStylesTag = "<style type=\"text/css\">" +
					ReaderLibApplicationBase.LoadSrtingFromAsset("galleryCaption.css") +
					"</style>";
			
		} catch (IOException e) {
			// On failure cssStylesTag stays empty, and captions render without the stylesheet.
			e.printStackTrace();
			Log.e(TAG, "Error: "+ e.getMessage());
		}
		
	}

    private WebView getItemCaptionTextView() {
    	return (WebView)findViewById(R.string.galleryCaptionView_ItemCaptionId);
    }

    private TextView getItemNameTextView() {
    	return (TextView)findViewById(R.string.galleryCaptionView_ItemNameId);
    }
    
    public boolean hasCaptionText() {
    	return ( this.itemCaptionStr != null && this.itemCaptionStr.length() > 0 );
    }
    
    public void setCaption(String captionText) {
    	WebView textView = getItemCaptionTextView();
    	// The trimmed text only decides visibility; the WebView gets the untrimmed caption. A null
    	// caption throws here.
    	this.itemCaptionStr = captionText.trim();
    	if (textView != null) {
        	textView.setBackgroundColor(getResources().getColor(R.color.white));		    	
    		// The percent sign is escaped before the hash so that the %23 it produces is not
    		// escaped again, because loadData reads the data as URL-encoded.
    		textView.loadData((this.cssStylesTag + captionText).replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
    	}
    	// INVISIBLE keeps the caption's layout space.
    	this.setVisibility(this.hasCaptionText() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setName(String newName) {
    	if (getItemNameTextView() != null) {
    		getItemNameTextView().setText(newName);
    	}
    }
	
}
