/*
 * Hosts a JavaScript-enabled login page in a WebView and lets the page drive the activity through
 * custom URLs. Those URLs are caught in shouldOverrideUrlLoading and turned into native actions:
 * sign-in, guest exit, purchase, retry, external link, email or phone call. After each page loads,
 * onPageFinished passes headers, the selected issue's products and display flags to the page's
 * setParameters function. A purchase records its product id in buyProductWithId, and
 * OnProductStateChanged later matches that id to decide whether to move on to the article list.
 * Most navigation state lives on the shared ReaderLibApplicationBase singleton, which this
 * activity reads and clears.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bramelin.reader.billing.APIv3.core.BillingService;
import com.bramelin.reader.billing.ProductsManager;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.DynamicConfigFile;
import com.bramelin.reader.lib.model.VarsBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a ProductsManager observer in onResume, so purchase results come back
 * through the On* callbacks below.
 */
public class LoginWebBase extends Activity implements ProductsManager.IProductsManagerObserver {

	/**************************************
	 *  	   Private Constants/Variables
	 **************************************/
	private final static String TAG 					= "LoginWebBase";
	/**
	 * The scheme strings below are matched with contains or startsWith against every URL the page
	 * tries to load, not parsed as real URI schemes.
	 */
	private static final String EXTERNAL_LINK_SCHEME 	= "externallink";
	private static final String TEL_SCHEME 				= "tel";
	private static final String MAILTO_SCHEME 			= "mailto";
	private static final String RETRY_SCHEME 			= "retry";
	private static final String SUBSCRIPTION_SCHEME 	= "autorenewsub";
	private static final String PAYMENTS_SCHEME 		= "payments";
	private static final String USER_LOGGED_IN_SCHEME 	= "userloggedin";
	private static final String GUEST_LOGIN_SCHEME 		= "guestlogin";
	private static final String USER_NAME 				= "username";
	private static final String PERMISSION_LIST 		= "permission_list";
	/**
	 * Local asset page that onReceivedError loads in place of a failed page.
	 */
	private static final String ERROR_URL 				= "file:///android_asset/ErrorPage/requestFailed.html";
	public static final String PERMISSION_TESS 			= "tess";
	public static final String PERMISSION_TES 			= "tes";
	public static final String LOGIN_FROM_APP 			= "login_from_app";
	
	private ProgressBar 	progressBar;
	private WebView 		loginWebView;
	
	private ReaderLibApplicationBase readerLibApplicationBase;
	
	/**
	 * True only when the launching intent carried the LOGIN_FROM_APP extra; it controls the page's
	 * close button and where closeOrBackToApp goes.
	 */
	private Boolean showCancelBtn = false;
	
	// Implementing alert dialog
	private AlertDialog   alertDialog;

	// Product purchased
	private String currentProductId;
	

	/**************************************
	 *  	   Overriding activity methods
	 **************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_web);
		
		// Only the presence of the LOGIN_FROM_APP key counts, so any value, even false, turns the
		// cancel button on.
		if (getIntent().getExtras() != null){
			if (getIntent().getExtras().containsKey(LOGIN_FROM_APP)){
				showCancelBtn = true;
			}
		}

		// This is assigned before init() because init and every later handler read the shared
		// application state through this field.
		readerLibApplicationBase = ReaderLibApplicationBase.getInstance();
		
		// Initialization procedure
		init();
	}
	
	@Override
	public void onBackPressed() {
		// Clears the shared selection and finishes or redirects first; super.onBackPressed then
		// runs on an activity that may already be finishing.
		closeOrBackToApp();
		super.onBackPressed();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Registration repeats on every resume. The issue-access refresh runs only when a billing
		// service exists, so purchases made elsewhere are reflected.
		if (readerLibApplicationBase.productsManager != null) {
			//	Register an observer to the ProductsManager	
			readerLibApplicationBase.productsManager.registerProductsManagerObserver(this);
			
			if(readerLibApplicationBase.productsManager.getBillingService() != null){
				//	Refresh the access to issues
				readerLibApplicationBase.productsManager.getBillingService().refreshAccessToIssues();
			}
		}
	}
	
	/**************************************
	 *  	   	   Initialisation
	 **************************************/
	private void init() {
		// With no network the WebView is never set up and a Retry/Cancel dialog is shown instead;
		// Retry calls init again.
		if (readerLibApplicationBase.isNetworkAvailable()) {
			setupWebView();
		} else {
			showMissingInternetConnectionMessage();
		}
	}
	
	/**************************************
	 *  	   Configurations
	 **************************************/
	private void setupWebView() {

		progressBar  = (ProgressBar) findViewById(R.id.progress_bar);
		loginWebView = (WebView) findViewById(R.id.login_web);

		// If the layout has no login_web view, nothing is loaded and the progress bar is not
		// shown.
		if (loginWebView != null) {

			WebSettings webSettings = loginWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			loginWebView.setVerticalScrollbarOverlay(true);
			loginWebView.setHorizontalScrollBarEnabled(false);
			
			// Set custom web view client
			loginWebView.setWebViewClient(new LoginWebViewClient());

			// With a valid dynamic config, loading waits for the config download callback;
			// otherwise the built-in login URL loads at once.
			if (VarsBase.useDynamicConfigFile
					&& readerLibApplicationBase.dynamicConfigFile != null
					&& readerLibApplicationBase.dynamicConfigFile.isValid()) {
				readerLibApplicationBase.dynamicConfigFile
						.initConfigListener(new DynamicConfigFile.ConfigListener() {

							@Override
							public void onDownloaded() {

								// Picks the URL after download: an empty config URL or one URLUtil
								// rejects falls back to VarsBase.getLoginWebUrl(), and only a
								// valid URL from the config is used.
								if (TextUtils.isEmpty(readerLibApplicationBase.dynamicConfigFile
										.getLoginPageUrl())) {
									loginWebView.loadUrl(VarsBase
											.getLoginWebUrl());
								} else if (URLUtil
										.isValidUrl(readerLibApplicationBase.dynamicConfigFile
												.getLoginPageUrl())) {
									loginWebView
											.loadUrl(readerLibApplicationBase.dynamicConfigFile
													.getLoginPageUrl());
								} else{
									loginWebView.loadUrl(VarsBase
											.getLoginWebUrl());
								}
							}

							@Override
							public void onDownloadFailed() {

								loginWebView.loadUrl(VarsBase.getLoginWebUrl());
							}
						});
			} else {
				// 	Load HTML Login page
				loginWebView.loadUrl(VarsBase.getLoginWebUrl());
			}
			
			// Shown while the page loads and hidden again in onPageFinished.
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**************************************
	 *  		  Event Handling
	 **************************************/
	public class LoginWebViewClient extends WebViewClient {
		
		/**
		 * Replaces any failed load with the local error page so the user is not left on a blank
		 * view.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			view.loadUrl(ERROR_URL);
			Log.e(TAG, "Error: description: " + description + " failingUrl: " + failingUrl);
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// The checks run in a fixed order and contains matches anywhere in the URL. A URL
			// holding both "guestlogin" and "userloggedin" is therefore treated as a guest exit.
			if (url.contains(GUEST_LOGIN_SCHEME)) {
				// Close or go back to the app
				closeOrBackToApp();
				return true;
			}
			
			else if(url.contains(USER_LOGGED_IN_SCHEME))	
			{
				// Login parameters received
				try {
					
					// The page sends credentials as JSON after the scheme, e.g.
					// userloggedin:{"username":"ann","permission_list":"a;b"}.
					// getSchemeSpecificPart yields the JSON text, and a missing key throws
					// JSONException.
					Uri uri = Uri.parse(url);
					JSONObject loginParams = new JSONObject(uri.getSchemeSpecificPart());
					
					String username = loginParams.getString(USER_NAME);
					String userPermissions = loginParams.getString(PERMISSION_LIST);

					readerLibApplicationBase.shouldStartCachingIssue = true;
					
					//Save settings on shared preferences
					SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedInstance();
					// Old login data and the endpoint are cleared before the new values are
					// written. If switchContainerIfIsAlternative does not match, the endpoint
					// stays cleared.
					sharedPreferencesManager.setLastLoginName("");
					sharedPreferencesManager.clearUserPermissions();
					sharedPreferencesManager.clearUsername();
					sharedPreferencesManager.clearEndpoint();
					sharedPreferencesManager.setLastLoginName(VarsBase.subscriptionServiceName);
					sharedPreferencesManager.setUsername(username);
					sharedPreferencesManager.setUserPermissions(userPermissions);
					sharedPreferencesManager.setUserLoginDate(System.currentTimeMillis());
					
					switchContainerIfIsAlternative(userPermissions);
					
					// With no issue selected, login always goes on to the article list. With one
					// selected, the user needs at least one matching permission or gets the denial
					// dialog.
					if (readerLibApplicationBase.currentSelectedIssue != null && !isPermissionToCurrentIssue(userPermissions))
					{
						showMissingPermissionMessage();
					}
					else 
					{
						// Drop the selected article if it belongs to another issue
						validateArticle();

						readerLibApplicationBase.currentSelectedFeed = null;

						// Clearing currentSelectedFeed and finishing means the article list starts
						// fresh and back does not return to the login page.
						Intent intent = new Intent(getApplicationContext(), readerLibApplicationBase.getArticleListClass());
						startActivity(intent);
						finish();
					}

				} catch (JSONException e) {
					Log.e(TAG, "Error: " + e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
				
				// Parse failures are only logged, but the URL is still consumed so the WebView
				// never tries to load it.
				return true;
			}else if(url.startsWith(PAYMENTS_SCHEME)){
				
				// For payments:com.example.issue1 the split gives
				// ["payments","com.example.issue1"] and index 1 is the product id. Without a colon
				// the length check fails and the URL falls through to the default handling.
				String[] splitedString = url.split(":");
				if (splitedString != null && splitedString.length > 1) 
				{
					String productId = splitedString[1];
					onBuyIssueClick(productId);
					return true;
				}
				
			}else if(url.contains(RETRY_SCHEME)){
				// Re-runs the network check and reloads the login page.
				init();
				return true;
			}
			
			//Click open event on url
			else if(url.contains(EXTERNAL_LINK_SCHEME)){
				
				// Skip the "externallink:" prefix
				String urlLink = url.substring(EXTERNAL_LINK_SCHEME.length() + 1);
				// Only links longer than one character start an ACTION_VIEW intent; either way the
				// URL is consumed.
				if (urlLink != null && urlLink.length() > 1 ) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(urlLink));
					startActivity(myIntent);
				}
				
				return true;
			}
			
			//Click open event on mail
			else if (url.contains(MAILTO_SCHEME)) {
				try {
					Util.sentEmail(LoginWebBase.this, url);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "Error: " + e.getMessage());
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
				
				return true;
			}
			
			//Click open event on tel
			else if (url.startsWith(TEL_SCHEME)) {
				try {
					PackageManager packageManager = LoginWebBase.this.getPackageManager();
					int hasPerm = packageManager.
							checkPermission(android.Manifest.permission.CALL_PHONE,LoginWebBase.this.getPackageName());
					
					// A call is placed only when CALL_PHONE is granted and the device has
					// telephony. Otherwise the tel URL is swallowed without feedback.
					if(hasPerm == PackageManager.PERMISSION_GRANTED &&  
							packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
						
						// Makes sure the URI has the tel: prefix that ACTION_CALL expects.
						if (!url.startsWith("tel:")) {
							url = "tel:" + url;
						}
						
						Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
						startActivity(telIntent);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
				
				return true;
			}
			
			// Unrecognized URLs, and payments URLs without a product id, are left to the default
			// WebViewClient behaviour.
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {

			// Runs after every page load, the error page included, so setParameters is sent to
			// whatever page is showing.
			progressBar.setVisibility(View.INVISIBLE);
			loginWebView.setVisibility(View.VISIBLE);
			
			//Set login Header params
			JSONObject headerParams = ReaderLibApplicationBase.getLoginHeaders(); 

			//Set login params including text for the footer
			JSONObject params = new JSONObject();
			JSONObject loginPageParams 	= new JSONObject();
			// Built even when no issue is selected, but only added to params when one is.
			JSONArray products = 	Util.getProductsListInJson(readerLibApplicationBase.currentSelectedIssue);
			String errorMessage = getErrorMessage();
			
			try {
				// Flags read by the login page: the close button mirrors showCancelBtn and the
				// terms area is always on.
				loginPageParams.put("showCloseButton", showCancelBtn);
				loginPageParams.put("showTermsArea", true);// Enable/disable they terms and privacy policy link
				loginPageParams.put("errorMessageLines", errorMessage);
				
				//Load products for the login page
				if(readerLibApplicationBase.currentSelectedIssue != null){
					
					params.put("products", products);
					params.put("issueName", readerLibApplicationBase.currentSelectedIssue.getTitle());
					// The issue id is put onto the shared login headers object, so the page
					// receives it in the header argument.
					headerParams.put("issue-id", readerLibApplicationBase.currentSelectedIssue.getID());
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "Error: " + e.getMessage());
			}
			
			
			//Load values into JScript
			Util.runJavaScript(view, String.format("javascript:setParameters('%s',%s,%s,%s)", "android", headerParams, params, loginPageParams));
			
			super.onPageFinished(view, url);
		}
		
		private String getErrorMessage() 
		{
			String msg = null;
			
			// The config's "requestFailedMessages" entry wins when the dynamic config is valid and
			// has that key; otherwise the bundled requestFailedMessage string is used.
			if (VarsBase.useDynamicConfigFile
					&& readerLibApplicationBase.dynamicConfigFile != null
					&& readerLibApplicationBase.dynamicConfigFile.isValid()) {
				if (readerLibApplicationBase.dynamicConfigFile.getStringList().containsKey(
						"requestFailedMessages")) {
					msg = readerLibApplicationBase.dynamicConfigFile.getStringList().get(
							"requestFailedMessages");
				} else {
					msg = getResources().getString(R.string.requestFailedMessage);
				}
			} else {
				msg = getResources().getString(R.string.requestFailedMessage);
			}
			
			return msg;
		}

		/**
		 * Both lists are semicolon-separated, and one shared non-empty entry grants access.
		 * Required "a;b" with user "b;c" returns true through "b". A null required list, or an
		 * empty one (split gives [""]), also grants access.
		 */
		private Boolean isPermissionToCurrentIssue(String userPermissions) {
			
			if(readerLibApplicationBase.currentSelectedIssue.getRequiredPermissions() == null)
				return true;
			
			String [] requiredPermissions = readerLibApplicationBase.currentSelectedIssue.getRequiredPermissions().split(";");
			
			if(requiredPermissions.length == 0 || (requiredPermissions.length == 1 && TextUtils.isEmpty(requiredPermissions[0])))
				return true;
			
			String [] userPermissionsArray = userPermissions.split(";");
			
			// Any one matching permission grants access
			for (String reqPermission : requiredPermissions) {
				for(String userPermission: userPermissionsArray) {	
					// Empty entries, as from "a;;b", are skipped so two empty strings never count
					// as a match.
					if (!TextUtils.isEmpty(reqPermission) && !TextUtils.isEmpty(userPermission) && reqPermission.equals(userPermission)){
						return true;
					}
				}
			}
			
			return false;
		}

		/*
		 * If is the permission subscription 'tess' or 'tes' switch the container to alternative
		 */
		private void switchContainerIfIsAlternative(String userPermissions) {

			// "tess" also contains "tes", so the outer test passes for either. The inner test then
			// sends any permissions containing "tess" (lower-cased) to "scotland_endpoint", and
			// the rest to "main_endpoint" with setCurrentEndpoint(true).
			if (userPermissions.contains(PERMISSION_TESS)
					|| userPermissions.contains(PERMISSION_TES)) {
				//Verify if exist the alternative permission and set endpoint
				if (userPermissions.toLowerCase().contains(
								PERMISSION_TESS)) {
					Util.setCurrentEndpoint(false);
					SharedPreferencesManager.getSharedInstance().setCurrentEndPoint("scotland_endpoint");
				} else {
					Util.setCurrentEndpoint(true);
					SharedPreferencesManager.getSharedInstance().setCurrentEndPoint("main_endpoint");
				}
			}
		}
	}

	/**
	 * Must be called with both the selected issue and the selected article non-null;
	 * validateArticle checks this first.
	 */
	private void checkIfCurrentArticleIsFromCurrentIssue() {
		
		// If no issue is found for the article, it is kept. It is dropped only when it belongs to
		// an issue other than the selected one.
		ContentFeed currentFeed = Util.foundIssue(readerLibApplicationBase.currentSelectedArticle);
		
		if(currentFeed == null){
			return;
		}
		
		if(readerLibApplicationBase.currentSelectedIssue.getID().equals(currentFeed.getID())){
			return;
		}else{
			readerLibApplicationBase.currentSelectedArticle = null;
		}	
	}
	
	private void validateArticle() {

		if(readerLibApplicationBase.currentSelectedIssue != null && readerLibApplicationBase.currentSelectedArticle != null ){
			checkIfCurrentArticleIsFromCurrentIssue();	
		}
	}

	/**************************************
	 *  		  Store Callback
	 **************************************/
	public void onBuyIssueClick(String productId) {
		// Checks the network first so a purchase never starts offline; otherwise the user sees the
		// connection dialog.
		if(readerLibApplicationBase.isNetworkAvailable())
		    buyProductWithId(productId);
		else
			showPurchaseNetworkUnavailableDialog();
	}

	/**************************************
	 *  	   Invalidate Callbacks
	 **************************************/
	@Override
	public void OnBillingSupportedChanged() { }

	@Override
	public void OnCantConnectToBillingService() { }

	@Override
	public void OnOwnedProductsChanged() { }

	/**
	 * Every state change is queued for invalidation, but navigation happens only for the product
	 * this activity started buying.
	 */
	@Override
	public void OnProductStateChanged(String productId, boolean purchased) {
		// A product was purchased or the purchase was revoked.
		// Invalidate the cache by adding this product id to the list of invalidProductIDs.
		// Then invalidate the issue metadata.
		Log.e("ProductObserver", "OnProductStateChanged " + productId + ": " + purchased);
		// Add it to the list of productIds that should be invalidated in the next refresh.
		synchronized(readerLibApplicationBase.getProductIdsToInvalidate()){
		    // Locks on the shared collection itself, so additions are serialized with other code
		    // that synchronizes on the same object.
		    readerLibApplicationBase.getProductIdsToInvalidate().add(productId);
		}
		
		// Check if the new purchase valid for the current issue and callback to continue to the app
		readerLibApplicationBase.invalidateIssuesWithInvalidProductIds();
		
		// Ids are compared without regard to case. Clearing currentProductId first means a later
		// callback for the same id does not navigate again.
		if (currentProductId != null && productId.equalsIgnoreCase(currentProductId)) {
			
			currentProductId = null;
			
			// Issue purchased
			if (purchased) {
				
				// A completed purchase opens the article list only while an issue is still
				// selected; a revoked purchase only invalidates.
				if (readerLibApplicationBase.currentSelectedIssue != null) {
					// Go to the article list
					readerLibApplicationBase.currentSelectedFeed = null;
					Intent intent = new Intent(getApplicationContext(), readerLibApplicationBase.getArticleListClass());
					startActivity(intent);
					finish();
				}
			}
		}
	}
	
	@Override
	public void transactionsRestoredWithResponseCode(int responseCode) { }
	
	/**************************************
	 *  		  Events Handling
	 **************************************/
	@Override
	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Plain one-button alert that is used for the billing precondition errors below.
	 */
	protected void ShowAlert(Context context, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Billing Service")
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setMessage(message)
               .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Start a purchase for the given product id.
     * 
     * @param productId
     *            The product id to buy.
     */
	protected void buyProductWithId(String productId) {
		// The guards run in order: a missing id, then missing billing support, then an unsupported
		// subscription product. Each shows an alert and stops before anything is tracked.
		if (productId == null) {
			ShowAlert(LoginWebBase.this, "Requested product is not defined for current issue!");
			return;
		}
		if (!readerLibApplicationBase.productsManager.isBillingSupported()) {
			ShowAlert(LoginWebBase.this, "Billing Service not available!");
			return;
		}
		if (BillingService.isSubscriptionProductId(productId) && !readerLibApplicationBase.productsManager.areSubscriptionProductsSupported()) {
			ShowAlert(LoginWebBase.this, "Subscriptions not supported!");
			return;
		}

		// Track purchase initiated
		readerLibApplicationBase.analyticsManager.trackPurchaseInitiated();

		// Save product in purchase
		currentProductId = productId;
		// currentProductId is set before this call so OnProductStateChanged can recognise the
		// result.
		readerLibApplicationBase.productsManager.buyProduct(LoginWebBase.this, productId);
	}
	
	/**
	 * Every branch clears the selected issue, clickHolder and alreadyInitializeExecuted before
	 * leaving, so the app starts its next flow without that selection.
	 */
	public void closeOrBackToApp() {

		if (showCancelBtn) {
			// Back to application
			if (VarsBase.useDynamicConfigFile
					&& readerLibApplicationBase.dynamicConfigFile != null
					&& readerLibApplicationBase.dynamicConfigFile.isValid()) {
				// When the app was opened from inside and the config says to show login on start,
				// the activity just finishes. Otherwise the article list is opened.
				if (readerLibApplicationBase.dynamicConfigFile
						.getShowLoginScreenOnStart()) {
					readerLibApplicationBase.currentSelectedIssue = null;
					readerLibApplicationBase.clickHolder = null;
					readerLibApplicationBase.alreadyInitializeExecuted = false;

					finish();
				} else {
					readerLibApplicationBase.currentSelectedIssue = null;
					readerLibApplicationBase.clickHolder = null;
					readerLibApplicationBase.alreadyInitializeExecuted = false;

					Intent intent = new Intent(
							getApplicationContext(),
							readerLibApplicationBase.getArticleListClass());
					startActivity(intent);
					finish();
				}
			} else {
				readerLibApplicationBase.currentSelectedIssue = null;
				readerLibApplicationBase.clickHolder = null;
				readerLibApplicationBase.alreadyInitializeExecuted = false;

				Intent intent = new Intent(getApplicationContext(),
						readerLibApplicationBase.getArticleListClass());
				startActivity(intent);
				finish();
			}
		}
		else{
			// Opened without the cancel flag, the activity simply finishes after clearing state.
			readerLibApplicationBase.currentSelectedIssue = null;
			readerLibApplicationBase.clickHolder = null;
			readerLibApplicationBase.alreadyInitializeExecuted = false;

			finish();
		}	
	}

	/**
	 * Shared by the no-connection dialog: Retry re-runs init and Cancel finishes the activity.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	init();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            finish();
	            break;
	        }
	    }
	};

	public void showMissingInternetConnectionMessage() {
		// Posts to the UI thread so the dialog is built there whichever thread calls this method.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginWebBase.this);
				builder.setMessage("It was not possible to complete your request at this time. Please try again later!")
				       .setPositiveButton("Retry", dialogClickListener)
				       .setNegativeButton("Cancel", dialogClickListener).show();
			}
		});
	}
	
	public void showMissingPermissionMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginWebBase.this);
				builder.setMessage("You do not have permission to this content!")
				       .setPositiveButton("Ok", new  DialogInterface.OnClickListener() {
				    	   
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissing the denial leaves through closeOrBackToApp, so the
								// selected issue is cleared rather than retried.
								closeOrBackToApp();
								
							}   
				       }).show();
			}
		});
	}
	
	/**
	 * The dialog is kept in the alertDialog field and cancelled by its only button.
	 */
	protected void showPurchaseNetworkUnavailableDialog() {
		try{
		alertDialog = new AlertDialog.Builder(this)
			.setTitle("Unable to connect")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("Make sure you are connected to the Internet and try again.")
			.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create();
		
			alertDialog.show();
		}catch(WindowManager.BadTokenException e){
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

}
