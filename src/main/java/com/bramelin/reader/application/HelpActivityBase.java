/*
 * Shows a help page in a WebView and sends mail and phone links out of it to other apps. onCreate
 * marks the application as being in help mode, inflates the layout, finds the WebView and then
 * calls init. init wires the done button to finish the activity, sets up the WebView and loads
 * either a configured help URL or the bundled asset page. The inner client hides the progress bar
 * when a page finishes and intercepts mailto and tel links. Selecting content from here clears the
 * shared feed and article selection, opens the article list and closes the help screen.
 */
package com.bramelin.reader.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;

public class HelpActivityBase extends ReaderActivityBase implements
		IDownloadedContentLoader {

	/**
	 * Bundled page that is loaded whenever no usable help URL comes from the dynamic config;
	 * subclasses can replace it by overriding getDefaultUrl.
	 */
	private String defaultUrl = "file:///android_asset/HelpView/Help_android.html";
	protected WebView mWebView;
	private ProgressBar progressBar;
	
	private final static String MAILTO_SCHEME="mailto";
	private final static String TEL_SCHEME="tel";
	
	private void upPressed() {
		finish(); 
	}
	
	public String getDefaultUrl() { return defaultUrl; }
	public int getLayoutResId() { return R.layout.helpview; }
	
	protected void init() {

		final ImageButton ib = (ImageButton) findViewById(R.string.settingsDoneId);
		
		ib.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				upPressed();
			}
		});
		
		// The progress bar is looked up only inside this branch, so HelpWebViewClient, which hides
		// it, is attached only when the same lookup has run.
		if(mWebView!=null)
		{
			progressBar = (ProgressBar)findViewById(R.id.progress_bar);
			
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setVerticalScrollbarOverlay(true);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setWebViewClient(new HelpWebViewClient());
			
			// The configured URL is used only when the flag is on, the config exists and is valid,
			// and the URL is non-empty and passes URLUtil.isValidUrl; an empty string from
			// getHelpUrl, for example, falls back to the asset page.
			if (VarsBase.useDynamicConfigFile 
					&& readerLibApplication.dynamicConfigFile != null
					&& readerLibApplication.dynamicConfigFile.isValid()) {
				String url = readerLibApplication.dynamicConfigFile.getHelpUrl();
				if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url) )
					mWebView.loadUrl(getDefaultUrl());
				else
					mWebView.loadUrl(url);
			}
			else
				mWebView.loadUrl(getDefaultUrl());
			
			// Shown right after the load is started; onPageFinished hides it again.
			progressBar.setVisibility(View.VISIBLE);
		}
		 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		readerLibApplication.isHelp = true;
		setContentView(getLayoutResId());
		
		// Must be assigned before init(), which skips all WebView setup when this is null.
		mWebView = (WebView) findViewById(R.string.web_viewId);
		
        init();
        setTitle(new Title(this, getResources().getString(R.string.helpHeaderTitle)));
	}

	
	
	@Override
	public void setTitle(Title aTitle) {
		super.setTitle(aTitle);
	}

	@Override
	public void onContentLoaded(IContent aIContent) {
	}

	@Override
	public void selectItem(Content aContent) {
		super.selectItem(aContent);
		
		// Clearing the shared selection makes the article list start without a preselected feed or
		// article, and finish() keeps the help screen off the back stack.
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		
		Intent i = new Intent(
				this.getBaseContext(),
				readerLibApplication.getArticleListClass());
		this.startActivity(i);
		
		this.finish();
	}
	
	public class HelpWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
        	
        	progressBar.setVisibility(View.INVISIBLE);
        	mWebView.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Matched as a substring anywhere in the URL, not as the parsed scheme; returning true
        	// keeps the WebView from loading the link itself.
        	if (url.contains(MAILTO_SCHEME)) {
				try {
					Util.sentEmail(HelpActivityBase.this, url);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				}
				catch (Exception e) {
	            	Log.e(TAG, "Error: " + e.getMessage());
				}
        		return true;
        	}
        	else if (TEL_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme())) {
        		try {
        			PackageManager pm = getPackageManager();
        			if (PackageManager.PERMISSION_GRANTED == pm.checkPermission( Manifest.permission.CALL_PHONE, getPackageName())) {
	        			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
	        				String telLink;
	        				if (!url.startsWith("tel:"))
	        					telLink = "tel:" + url;
	        				else
	        					telLink = url;
	        				
	        				Intent intent = new Intent(Intent.ACTION_CALL);
	        				intent.setData(Uri.parse(telLink));
	        				
	        				startActivity(intent);	
	        			} 
        			}
        		}
				catch (Exception e) {
	            	Log.e(TAG, "Error: " + e.getMessage());
				}
				
        		return true;
        	}
        	
            // Links other than mail and phone links get the default WebViewClient behaviour.
            return super.shouldOverrideUrlLoading(view, url);
        }        
	}	
}
