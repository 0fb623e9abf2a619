/*
 * Shows a share screen for one article: a title, a web view with the socialMedia.html asset and
 * another with the article's comments HTML, both based in the article's content directory.
 * onCreate picks the article from the ARTICLE_URL extra or the application's selected article, and
 * notes whether ARTICLE_LOADED was passed. initializeData then binds the views at once, or starts
 * loading and binds them in onContentLoaded. Share-page links carrying a Facebook, Twitter or
 * LinkedIn comment marker open the matching comments activity and close this screen.
 */
package com.bramelin.reader.socialMedia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.IOException;

public class ShareActivityBase extends ReaderActivityBase implements IDownloadedContentLoader, View.OnClickListener {
	
	/**
	 * ARTICLE_URL selects an article in the current issue. The mere presence of ARTICLE_LOADED,
	 * whatever its value, marks the article as already loaded.
	 */
	public static final String ARTICLE_URL = "ARTICLE_URL";
	public static final String ARTICLE_LOADED = "ARTICLE_LOADED";
	private static final String TAG = "ShareActivityBase";
	
	private TextView mShareTitle;
	private Button mCloseButton;
	private WebView mShareWebView;
	private WebView mCommentsWebView;
	private ContentArticle currentArticle;
	private boolean isArticleLoaded;


	/**
	 * The file base URL in the content directory makes relative links and images in the comments
	 * HTML resolve to the downloaded files.
	 */
	private void bindCommentsHtml() {
		if (mCommentsWebView != null) {
			
			mCommentsWebView.loadDataWithBaseURL(
					"file:///" + currentArticle.getDcsm().getContentDirectory(), 
					currentArticle.getCommentsString(),
					"text/html", "utf-8", "");
		}
	}
	
	/**
	 * Needs currentArticle to be set and loaded; it is called only after isArticleLoaded is true.
	 */
	private void bindData() {
		bindTitle();
		bindShareHtml();
		bindCommentsHtml();
	}
	
	private void bindShareHtml() {
		if (mShareWebView != null) {
			try {
				String 
					socialMediaHTML = 
						ReaderLibApplicationBase.LoadSrtingFromAsset(
							"socialMedia.html");
				
				// An empty or missing asset leaves the web view blank and installs no link
				// handler.
				if (socialMediaHTML != null && socialMediaHTML.length() > 0) {
					mShareWebView.loadDataWithBaseURL(
							"file:///" +
								currentArticle.getDcsm().getContentDirectory(), 
						        socialMediaHTML, "text/html", "utf-8", "");

					// Lowercases each URL and checks the markers in order; Facebook also needs its
					// own enabled flag. A match starts the comments class supplied by the
					// application, finishes this activity, and returns true so the web view does
					// not load the URL. Any other URL returns false and loads normally.
					mShareWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {

							//Try to find Facebook comment link
							if (url.toLowerCase()
									.contains("implerefacebookcomment") && 
									VarsBase.socialMedia_Enabled &&
									VarsBase.socialMedia_EnabledFacebook) {
								Intent i = new Intent();
								i.setClass(ShareActivityBase.this, 
										readerLibApplication.getFacebookCommentsClass());
								startActivity(i);
								
								ShareActivityBase.this.finish();

								return true;
							}

							//Try to find Twitter comment link
							if (url.toLowerCase()
								.contains("impleretwittercomment") && 
								VarsBase.socialMedia_Enabled) {
								Intent i = new Intent();
								i.setClass(ShareActivityBase.this, 
										readerLibApplication.getTwitterCommentsClass());
								startActivity(i);
								
								ShareActivityBase.this.finish();

								return true;
							}
							
							//Try to find LinkedIn comment link
							if (url.toLowerCase()
								.contains("implerelinkedincomment") && 
								VarsBase.socialMedia_Enabled) {
								Intent i = new Intent();
								i.setClass(ShareActivityBase.this, 
										readerLibApplication.getLinkedInCommentsClass());
								startActivity(i);
								
								ShareActivityBase.this.finish();

								return true;
							}

							return false;
						}
					});
				}

			} catch (IOException e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
	}
	
	private void bindTitle() {
		if (mShareTitle != null) {
			mShareTitle.setText(currentArticle.getTitle());
		}
	}
	
	private void setupLabels() {
		mShareTitle = (TextView) findViewById(R.id.shareTitle);				
	}
	
	private void setupWebViews() {
		mShareWebView = (WebView) findViewById(R.id.shareWebView);	
		mCommentsWebView = (WebView) findViewById(R.id.commentsWebView);	
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.share;
	}

	@Override
	protected void initializeData() {
		if (isArticleLoaded) {
			bindData();			
		} else {
			// Loads with this activity as the target; binding waits for onContentLoaded to report
			// this same article.
			currentArticle.startLoadingWithDisplayTarget(
					this, false, 0);
		}
	}
	
    @Override
    public void onBackPressed() {
    	// Opens the current issue before finishing, so the back key leads there.
    	openCurrentIssue();
    	finish();
    }

	@Override
	public void onClick(View v) {
		if (v == mCloseButton) {
			// Unlike the back key, the close button also clears flags and resets
			// alreadyInitializeExecuted.
			clearFlags();
			readerLibApplication.alreadyInitializeExecuted = false;
			openCurrentIssue();
			finish();
		}
	}

	@Override
	public void onContentLoaded(IContent loaded) {
		// Identity comparison, so only a callback for this exact article object triggers binding.
		if (loaded == currentArticle) {
			isArticleLoaded = true;
			bindData();			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readerLibApplication.isShareActivity = true;

		setContentView(getLayoutResId());
		
		setupWebViews();
		setupLabels();
		mCloseButton = (Button) findViewById(R.id.shareCloseButton);
		mCloseButton.setOnClickListener(this);
		
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARTICLE_URL)) 
		{
			// With ARTICLE_URL, the article is looked up in the selected issue and also becomes
			// the application's selected article; without it, the already selected article is
			// shown.
			currentArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentArticle(getIntent().getExtras().getString(ARTICLE_URL));
			readerLibApplication.currentSelectedArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentArticle(getIntent().getExtras().getString(ARTICLE_URL));	
		} 
		else 
		{
			currentArticle = readerLibApplication.currentSelectedArticle;			
		}
		
		isArticleLoaded = 
			(getIntent().getExtras() != null &&
			getIntent().getExtras().containsKey(ARTICLE_LOADED)) ? 
					true : false;
	}


}
