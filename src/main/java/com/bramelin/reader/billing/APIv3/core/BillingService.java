/*
 * Wraps in-app billing through IabHelper for purchases, purchase restores and checks of whether
 * subscriptions are supported. The constructor picks a public key and starts asynchronous setup;
 * on success, and only when the network is available, setup queries the inventory. buyProduct
 * stores the calling activity in a static field and launches the purchase flow. On success, the
 * purchase listener starts a thread that shows a progress dialog on that activity and then
 * re-queries purchases through refreshAccessToIssues. Activity results must be forwarded to
 * onActivityResult so the helper can complete the flow. An empty key or an Amazon device leaves
 * mHelper null, and each caller of it then returns early or returns false.
 */
package com.bramelin.reader.billing.APIv3.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.billing.APIv3.util.IabHelper;
import com.bramelin.reader.billing.APIv3.util.IabResult;
import com.bramelin.reader.billing.APIv3.util.Inventory;
import com.bramelin.reader.billing.APIv3.util.Purchase;
import com.bramelin.reader.billing.Consts;
import com.bramelin.reader.billing.ResponseHandler;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.VarsBase;

import org.json.JSONException;

public class BillingService extends Service {
	IInAppBillingService mService;
	/**
	 * Null whenever initBilling returned early; every method and listener that uses it checks for
	 * null first.
	 */
	IabHelper mHelper;

	Context context;
	/**
	 * Starting value of the response code in refreshAccessToIssues and restoreTransactions, so an
	 * offline device reports this code without any query being made.
	 */
	public static final int INTERNET_UNAVAILABLE = 10;
	/**
	 * Set by buyProduct and read by the purchase listener's worker thread, which casts it to
	 * ReaderActivityBase; callers of buyProduct must therefore pass such an activity.
	 */
	static Activity currentActivity;

	static final String TAG = BillingService.class.getSimpleName();

	ReaderLibApplicationBase readerLibApplication;

	/**
	 * readerLibApplication must be assigned before initBilling, because getPublicKey reads its
	 * dynamic config.
	 */
	public BillingService(Context context) {
		this.context = context;
		readerLibApplication = ReaderLibApplicationBase.getInstance();

		initBilling();
	}

	/**
	 * Only logs the outcome; the inventory it receives is not stored.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			result.isSuccess();
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// The purchase is logged before the disposal check, so even a late callback leaves a log
		// entry.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (purchase != null) {
				Log.d(TAG, "Json: " + purchase.getOriginalJson() + " signiatur:" + purchase.getSignature());
			}

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}
			// The failure check has to come first: purchase may be null, as the check above
			// allows, and verifyDeveloperPayload calls a method on it.
			if (!verifyDeveloperPayload(purchase)) {
				Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				return;
			}

			// refreshAccessToIssues queries purchases synchronously, so it runs off the callback
			// thread; the dialog is posted back to the UI thread with runOnUiThread.
			Thread updater = new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "Purchase successful.");
					currentActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Util.getProgressDialog(currentActivity);
							((ReaderActivityBase) currentActivity).progressDialog = ProgressDialog.show(currentActivity, "",
									"Loading...", true, false);
						}
					});
					refreshAccessToIssues();
				}
			});

			updater.start();
		}
	};

	/**
	 * Returns "subs" when the id contains "autorenewsub" and "inapp" otherwise; for example
	 * "x.autorenewsub.1month" gives "subs". A null id throws NullPointerException.
	 */
	public static String getProductIdType(String productId) {
		String type = "";
		if (isSubscriptionProductId(productId))
			type = "subs";
		else
			type = "inapp";
		return type;
	}

	/**
	 * Uses the static VarsBase key unless a dynamic config is enabled, present and valid. In that
	 * case it uses the config's key, or "" if that key is empty, which makes initBilling skip
	 * setup.
	 */
	private String getPublicKey() {
		String publicKey = "";

		if (!VarsBase.useDynamicConfigFile || readerLibApplication.dynamicConfigFile == null
				|| !readerLibApplication.dynamicConfigFile.isValid()) {
			publicKey = VarsBase.inAppBillingPublicKey;
		} else {
			if (!TextUtils.isEmpty((readerLibApplication.dynamicConfigFile.getAndroidBillingPublicKey()))) {
				publicKey = readerLibApplication.dynamicConfigFile.getAndroidBillingPublicKey();
			}
		}

		return publicKey;
	}

	private void initBilling() {
		String key = getPublicKey();
		if (TextUtils.isEmpty(key)) {
			return;
		}

		// On Amazon devices mHelper stays null, so billing is disabled there.
		if (Build.MANUFACTURER.equals("Amazon"))
			return;

		mHelper = new IabHelper(context, key);
		mHelper.enableDebugLogging(true, "TAGS");

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");

				// When offline, setup completes without querying the inventory.
				if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
					mHelper.queryInventoryAsync(true, mGotInventoryListener);
				}
			}
		});
	}

	/**
	 * All of these checks are substring tests, so one id can match several of them; for example
	 * "a.autorenewsub.1month" is both a subscription and a one-month id.
	 */
	public static Boolean is1monthSubscriptionProductId(String productId) {
		return productId.contains(".1month");
	}

	public static Boolean is1yearSubscriptionProductId(String productId) {
		return productId.contains(".1year");
	}

	public static Boolean isQuarterlySubscriptionProductId(String productId) {
		return productId.contains(".3month");
	}

	public static Boolean isSingleIssueProductId(String productId) {
		return !isSubscriptionProductId(productId);
	}

	public static Boolean isSubscriptionProductId(String productId) {
		return productId.contains("autorenewsub");
	}

	public static Boolean isTestProductId(String productId) {
		return productId.contains("android.test");
	}

	// Called when requesting a MARKET purchase for a publication or a
	// subscription.
	public void buyProduct(Activity activity, String productId, String periodicity) {

		if (mHelper == null) {
			return;
		}

		try {
			// Assigned before the flow starts so the purchase listener finds the right activity.
			// Any exception from launching is only logged.
			currentActivity = activity;
			mHelper.launchPurchaseFlow(activity, productId, periodicity, 10001, mPurchaseFinishedListener, "");
		} catch (Exception e) {
			Log.d(TAG, "Error: " + e.getMessage());
		}

	}

	/**
	 * Returns false when no helper could be created; otherwise it returns the helper's own answer
	 * about subscription support.
	 */
	public boolean checkBillingSupported() {
		if (getmHelper() == null) {
			return false;
		}
		return getmHelper().subscriptionsSupported();
	}

	/**
	 * Retries initialization lazily. Setup is asynchronous, so the helper returned may not have
	 * finished setting up yet.
	 */
	public IabHelper getmHelper() {
		if (mHelper == null) {
			initBilling();
		}
		return mHelper;
	}

	public void handleCommand(Intent intent, int startId) {
		// onStartCommand returns START_STICKY, and when the system restarts a sticky service it
		// can deliver a null intent.
		if (intent == null) {
			Log.w(TAG, "handleCommand intent==null");
			return;
		}

		String action = intent.getAction();
		Log.i(TAG, "handleCommand() action: " + action);
		if (Consts.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
		} else if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
		}
	}

	/**
	 * Returns false when there is no helper, so the caller keeps handling the result itself.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (getmHelper() == null) {
			return false;
		}

		return getmHelper().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public IBinder onBind(Intent bindIntent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		return Service.START_STICKY;
	}

	/**
	 * Queries in-app purchases, then subscriptions, into one inventory. If the in-app query
	 * returns 0, the subscription result is ignored and the response stays 0. Otherwise the
	 * subscription result replaces it; for example in-app 9 and subscriptions 0 give 0.
	 */
	public void refreshAccessToIssues() {

		if (mHelper == null) {
			return;
		}

		Inventory inventory = new Inventory();

		try {

			int response = INTERNET_UNAVAILABLE;
			if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
				response = mHelper.queryPurchases(inventory, "inapp", false);
				if(response==0){
					mHelper.queryPurchases(inventory, "subs", false);
				}else{
					response = mHelper.queryPurchases(inventory, "subs", false);
				}
			}

			// The outcome is only logged; nothing is reported to the user here.
			if (response == INTERNET_UNAVAILABLE) {
				Log.e(TAG, "Internet not available.");
			} else if (response == 9) {
				Log.e(TAG, "No purchases found.");
			} else if (response == 0) {
				Log.e(TAG, "Your purchases were successfully restored.");
			} else {
				Log.e(TAG, "Unable to restore purchases.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	/**
	 * Combines the two query results as refreshAccessToIssues does, but passes true as the third
	 * argument and hands the final code to ResponseHandler, including INTERNET_UNAVAILABLE when
	 * offline. On an exception, ResponseHandler is not called.
	 */
	public void restoreTransactions() {

		if (mHelper == null) {
			return;
		}
		Inventory inventory = new Inventory();

		try {
			int response = INTERNET_UNAVAILABLE;
			if (ReaderLibApplicationBase.getInstance().isNetworkAvailable()) {
				response = mHelper.queryPurchases(inventory, "inapp", true);
				if(response==0){
					mHelper.queryPurchases(inventory, "subs", true);
				}else{
					response = mHelper.queryPurchases(inventory, "subs", true);
				}
			}
			
			ResponseHandler.responseCodeReceived(context, response);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	/**
	 * Does nothing when initBilling never created a helper.
	 */
	public void unbind() {
		if (mHelper != null)
			mHelper.dispose();
	}

	/**
	 * Reads the developer payload of a purchase without checking it; every
	 * purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}
}
