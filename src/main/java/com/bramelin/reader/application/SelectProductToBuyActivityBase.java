/*
 * Shows an upsell page for a paid issue in a WebView and turns taps on "bramelin:" links into
 * purchase requests. onCreate finds the issue feed by the URL passed in the intent extra and sets
 * up the WebView. initializeData then loads either the issue's own upsell article, which appears
 * when onContentLoaded fires, or a bundled HTML template with the title and prices filled in. A
 * purchase records currentProductId. When the billing observer reports a matching change, the
 * issue feed is reloaded, and that load closes the screen and runs any pending transition.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.FontSize;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.TransitionHelper;

import java.io.IOException;

public class SelectProductToBuyActivityBase extends ReaderActivityBase implements IDownloadedContentLoader {

	/**
	 * The paid issue being sold. It stays null when the extra is missing or no paid atom matches,
	 * and then initializeData loads nothing.
	 */
	private ContentFeed issueFeed = null;
	public static final String UPSELL_ISSUE_URL = "bramelin:UPSELL_ISSUE_URL";
	/**
	 * The issue's Upsell_GooglePlay article when present; its link map can redirect tapped URLs in
	 * shouldOverrideUrlLoading.
	 */
	private ContentArticle upsellArticle = null;

	public static final String UPSELL_ACTION_BUYISSUE = "bramelin:buyissue";
	public static final String UPSELL_ACTION_BUY1MONTHSUB = "bramelin:buysubscriptionmonthly";
	public static final String UPSELL_ACTION_BUY1YEARSUB = "bramelin:buysubscriptionannual";
	public static final String UPSELL_ACTION_CANCEL = "bramelin:cancel";
	/**
	 * A tapped link that resolves to the cancel action closes the activity.
	 */
	private static final String CURRENT_PRODUCT_ID = UPSELL_ACTION_CANCEL;

	private WebView webView;
	/**
	 * Product of the purchase in flight. While non-null, initializeData loads no page and onStart
	 * shows the transaction progress dialog.
	 */
	private String currentProductId = null;
	/**
	 * Taken from the application at creation and run after the issue feed reloads.
	 */
	private TransitionHelper transitionHelper = null;

	@Override
	public void OnCantConnectToBillingService() {
		showCannotConnectToBillingAlert();
	}

	@Override
	public void OnProductStateChanged(String productId, boolean isPurchased) {
		Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " +  isPurchased);
		// The shared set is locked while adding, and the application then invalidates the issues
		// whose product ids are in it.
		synchronized(readerLibApplication.getProductIdsToInvalidate()) {
			readerLibApplication.getProductIdsToInvalidate().add(productId);
		}
		readerLibApplication.invalidateIssuesWithInvalidProductIds();
		// Reloads when no purchase is pending, when the event matches the pending product
		// case-insensitively, or when the pending id is the static test product. With pending "a"
		// and an event for "b", nothing happens.
		if(this.currentProductId == null||
				productId.equalsIgnoreCase(currentProductId) ||
				this.currentProductId.equalsIgnoreCase("android.test.purchased")){
			this.currentProductId = null;
			// Reloading with this activity as display target leads to the issueFeed branch of
			// onContentLoaded, which closes the screen. Clearing the id first means later events
			// also pass the first test.
			issueFeed.startLoadingWithDisplayTarget(this, true, 0);
			if(isPurchased){
				// Only purchased states are recorded as transactions.
				readerLibApplication.analyticsManager.trackTransaction(productId);
			}
		}
	}

	/**
	 * Modal alert with a single dismiss button, used for billing errors.
	 */
	protected void ShowAlert(Context context, String message){
		new AlertDialog.Builder(context)
		.setTitle("Billing Service")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nop
			}
		})
		.create()
		.show();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.upsell_exit, R.anim.upsell_exit);
	}

	/**
	 * Intercepts every navigation and always returns true, so the WebView never loads a URL
	 * itself.
	 */
	public class ReaderWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Links of the upsell article may map to another target url
			String target = url;

			if(upsellArticle != null){
				// The map is keyed by the raw URL. A link "x" mapped to "bramelin:buyissue"
				// becomes a single-issue purchase.
				if(upsellArticle.ArticleLinks.containsKey(url)){
					target = upsellArticle.ArticleLinks.get(url).Url;
				}

				// A mapped link with an empty or null target is swallowed.
				if(target == null || target.length() == 0){
					return true;
				}
			}

			if(target.equalsIgnoreCase(CURRENT_PRODUCT_ID)){
				finish();
			}else if (readerLibApplication.isNetworkAvailable()) {
				if(target.startsWith("bramelin:")){

					// Stays null for unrecognised bramelin: actions, which leads to the "not
					// defined" alert.
					String prodId = null;
					if (target.equalsIgnoreCase(UPSELL_ACTION_BUYISSUE)) {
						prodId = issueFeed.getSingleIssueProductId();

					} else if (target
							.equalsIgnoreCase(UPSELL_ACTION_BUY1MONTHSUB)) {
						prodId = issueFeed.get1MonthSubProductId();

					} else if (target.equalsIgnoreCase(UPSELL_ACTION_BUY1YEARSUB)) {
						prodId = issueFeed.get1YearSubProductId();
					}

					// The checks run in order: the product is defined, billing is supported, and
					// subscription support is checked only for subscription ids.
					if (prodId == null) {
						ShowAlert(SelectProductToBuyActivityBase.this, "Requested product is not defined for current issue!");
					} else if (!getProductsManager().isBillingSupported()) {
						ShowAlert(SelectProductToBuyActivityBase.this, "Billing Service not available!");
					} else if (BillingService.isSubscriptionProductId(prodId) && !getProductsManager().areSubscriptionProductsSupported()) {
						ShowAlert(SelectProductToBuyActivityBase.this, "Subscriptions not supported!");
					} else {
						readerLibApplication.analyticsManager.trackPurchaseInitiated();
						// Stored before buyProduct so that OnProductStateChanged can match the
						// result to it.
						currentProductId = prodId;
						getProductsManager().buyProduct(SelectProductToBuyActivityBase.this, prodId);
					}
				}else{
					if(upsellArticle != null){
						// Looked up by the lowercased original URL. Gallery image links open the
						// gallery at that image, and any other link opens in the browser.
						ContentArticle.ArticleHtmlLink link = upsellArticle.ArticleLinks.get(url.toLowerCase());
						if (link != null && link.Type == ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeGalleryImage) {
							// With an empty gallery the tap is ignored.
							if (upsellArticle.getGallery().getItems().size() > 0) {
								// The gallery activity reads the article from the application.
								readerLibApplication.currentSelectedArticle = upsellArticle;
								Intent intent = new Intent();
								intent.setClass(SelectProductToBuyActivityBase.this, readerLibApplication.getGalleryClass());
								intent.putExtra("DEFAULT_ITEM_URL", link.Url);
								startActivity(intent);
							}
						} else {
							ReaderLibApplicationBase
							.showBrowserActivityWithURL(url,
									SelectProductToBuyActivityBase.this);
						}
					}
					else
					{
						ReaderLibApplicationBase
						.showBrowserActivityWithURL(url,
								SelectProductToBuyActivityBase.this);
					}
				}
			} else {
				showPurchaseNetworkUnavailableDialog();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView webView, String url){
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.selectproducttobuy;
	}

	@Override
	protected void initializeData() {
		// Nothing is loaded when no issue matched or a purchase is pending.
		if(issueFeed != null && currentProductId == null){
			if(issueFeed.Upsell_GooglePlay != null){
				Util.getProgressDialog(this);
				progressDialog = ProgressDialog.show(this, "", "Loading...", true, false);
				upsellArticle = issueFeed.Upsell_GooglePlay;
				upsellArticle.FontSize(FontSize.FontSizeMedium);
				// Loading is asynchronous; onContentLoaded shows the article and dismisses the
				// dialog.
				upsellArticle.startLoadingWithDisplayTarget(this, false, 0);
			}else{

				// If the asset cannot be read, html stays empty and the WebView shows a blank
				// page.
				String html ="";

				try {
					html  = ReaderLibApplicationBase.LoadSrtingFromAsset("Upsell.html");
				} catch (IOException e) {
					Log.d(TAG, "Error: " + e.getMessage());
					e.printStackTrace();
				}

				// The title is HTML-encoded before insertion, and prices are inserted as their
				// string values.
				html = html.replace("<bramelin:issueTitle>", TextUtils.htmlEncode(readerLibApplication.currentSelectedIssue.getTitle()));
				html = html.replaceAll("<bramelin:issuePrice>", String.valueOf(VarsBase.singleIssuePrice));
				html = html.replaceAll("<bramelin:annualSubPrice>", String.valueOf(VarsBase.annualSubscriptionPrice));
				// The asset base URL lets relative references in the template resolve to bundled
				// assets.
				webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			}
		}
	}

	@Override
	public void onContentLoaded(IContent content) {
		// Callbacks are moved to the UI thread, and identity comparison tells the article load
		// apart from the feed reload.
		if(content == upsellArticle){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Using the article's content directory as base URL lets its relative
					// resources load.
					webView.loadDataWithBaseURL("file:///" + upsellArticle.getDcsm().getContentDirectory(), upsellArticle.getContentString(), "text/html", "utf-8", "");
					dismissProgressDialog();
				}
			});
		} else if (content == issueFeed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					// The feed reload follows a purchase change, so the screen closes and then any
					// pending transition runs.
					finish();
					if (transitionHelper != null) {
						transitionHelper.go();
					}
				}
			});

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onDestroy clears the application's copy, so the transition is used by this screen only.
		transitionHelper = readerLibApplication.transitionHelper;

		setContentView(getLayoutResId());


		String url = null;

		if (getIntent().getExtras() != null &&
				getIntent().getExtras().containsKey(UPSELL_ISSUE_URL)) {
			url = getIntent().getExtras().getString(UPSELL_ISSUE_URL);
		}

		if(url != null){
			// Without a root feed the screen closes. Matching needs a case-insensitive URL match
			// and the issue content type.
			if(readerLibApplication.rootFeed != null){
				for (IContent atom : readerLibApplication.rootFeed.getAtomArrayWithPaidOnly()) {
					if (atom.getUrl().equalsIgnoreCase(url) && atom.getContentType() == ContentType.issue) {
						this.issueFeed = (ContentFeed) atom;
						break;
					}
				}
			}
			else
			{
				finish();
			}
		}


		webView = (WebView) findViewById(R.string.selectProductToBuy_WebViewId);
		if (webView != null) {
			webView.setWebViewClient(new ReaderWebViewClient());
		}
		// The upsell HTML may use scripts, local files and DOM storage, so these are enabled and
		// the page is fitted to the screen width.
		final WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // The cache cap is given in bytes.
        webSettings.setAppCacheMaxSize(2000000);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSupportMultipleWindows(true);

		Button b = (Button) this.findViewById(R.string.selectProductToBuy_cancelButtonId);
		if (b != null) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared so a later screen does not reuse the transition.
		readerLibApplication.transitionHelper = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The progress dialog is dismissed on pause so it does not outlive the window.
		dismissProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Each resume counts as one upsell page view.
        readerLibApplication.analyticsManager.trackUpsellViewPageVIew();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Returning from the billing flow with a purchase pending shows progress until the feed
		// reload closes the screen.
		if (currentProductId != null) {
			showProgressDialog("", "Processing transaction");
		}
	}

	@Override
	public void selectItem(Content item) {
		super.selectItem(item);
		// Clears the current feed and article selections, opens the article list and closes this
		// screen.
		readerLibApplication.currentSelectedFeed = null;
		readerLibApplication.currentSelectedArticle = null;
		startActivity(new Intent(this.getBaseContext(), readerLibApplication.getArticleListClass()));
		finish();
	}
}
