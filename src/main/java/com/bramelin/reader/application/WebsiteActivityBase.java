/*
 * Opens the URL passed in the intent in a WebView, keeping the WebView hidden behind a progress
 * bar until the first page finishes. The firstLoad flag is shared between loadWebsite, the WebView
 * client and onDestroy: it is set when a load starts and cleared when a page finishes or the
 * screen is destroyed. A load error is reported with a retry-or-close dialog only while it is set.
 * Back clears flags, opens the current issue and finishes.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bramelin.reader.lib.model.Title;

public class WebsiteActivityBase extends ReaderActivityBase {
	
	public static final String WEBSITE_LOAD_URL_KEY = "WebsiteLoadErlKey";
	public static final String WEBSITE_TITLE = "WebsiteTitle";
	public static final String WEBSITE_LOAD_URL = "http://www.publisher.example/app-content/";
	
	protected ProgressBar progressIndicator = null;
	protected WebView webView = null;
	
	/**
	 * True from the start of a load until a page finishes; gates the error dialog.
	 */
	protected boolean firstLoad = false;
	
	protected String mUrl = null;
	protected String title = null;
	
	@Override
	public int getLayoutResId() {
		return R.layout.website;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readerLibApplication.isExtendedWebView = true;
		setContentView(this.getLayoutResId());
		mUrl = getIntent().getStringExtra(WebsiteActivityBase.WEBSITE_LOAD_URL_KEY);
		title = getIntent().getStringExtra(WebsiteActivityBase.WEBSITE_TITLE);
		
		progressIndicator = (ProgressBar) findViewById(R.id.websiteProgressIndicatorId);
		webView = (WebView) findViewById(R.id.websiteWebViewId);
		
		this.loadWebsite();
		
		if (!TextUtils.isEmpty(title)) {
			setTitle(new Title(this, title));
		}
		

	}
	
	/**
	 * Does nothing when the WebView is missing or the URL is null or empty, leaving a blank
	 * screen.
	 */
	protected void loadWebsite() {
		if (webView != null && mUrl != null && mUrl.length() > 0 ) {
			firstLoad = true;
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebsiteWebViewClient());
			if (progressIndicator != null) {
				progressIndicator.setVisibility(View.VISIBLE);
			}
			webView.setVisibility(View.INVISIBLE);
			webView.loadUrl(mUrl);
		}
	}
	
	@Override
	public void onBackPressed() {
		this.clearFlags();
		this.openCurrentIssue();
		finish();
	}

	private class WebsiteWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			firstLoad = false;
			if (progressIndicator != null) {
				progressIndicator.setVisibility(View.GONE);
			}
			if (WebsiteActivityBase.this.webView != null) {
				WebsiteActivityBase.this.webView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Errors after a page has finished, or after destroy, are ignored.
			if (firstLoad) {
				new AlertDialog.Builder(WebsiteActivityBase.this)
					.setTitle("Error loading")
					.setMessage("Error occurred during page loading")
					.setCancelable(false)
					.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadWebsite();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Cleared first so an error reported while loading stops shows no dialog on a closing
		// screen.
		firstLoad = false;
		
		if (webView != null) {
			webView.stopLoading();
		}
		
		super.onDestroy();
	}
}
