/*
 * Connects to the Play billing service, starts purchases, and reads what the user owns. startSetup
 * binds asynchronously and sets mSetupDone once in-app billing is supported. Each other call
 * checks mSetupDone and mService first and answers "billing unavailable" when they are not ready.
 * A purchase runs in two steps: launchPurchaseFlow saves the request code, item type and listener,
 * and handleActivityResult matches the returned result against them. queryPurchases reads signed
 * receipts through readPurchases, sends those not yet validated to the publisher's server on a
 * worker thread, and records the validated tokens in the shared sSentTokens set.
 */
package com.bramelin.reader.billing.APIv3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bramelin.reader.billing.BillingService;
import com.bramelin.reader.billing.Security;
import com.bramelin.reader.billing.ServerValidation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Play billing service (in-app billing API v3) through IInAppBillingService.
 * startSetup binds to the service; the other calls need a finished setup. Owned purchases are
 * handed to the publisher's server, which keeps the list of products this device may open.
 */
public class IabHelper {
	static final String TAG = IabHelper.class.getSimpleName();

	/**
	 * These numbers are compared with the codes the billing service returns in its RESPONSE_CODE
	 * extra.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * queryPurchases found nothing owned; callers show "No purchases found".
	 */
	public static final int NO_PURCHASES_FOUND = 9;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Every call to the service passes this API version together with the app's package name.
	 */
	static final int API_VERSION = 3;
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Tokens of purchases the publisher's server has validated in this process.
	 */
	static final Set<String> sSentTokens = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The application context is stored, so the helper does not keep the activity passed in alive.
	 */
	Context mContext;
	String mPublicKey;
	boolean mDebugLog = false;
	String mDebugTag = TAG;

	/**
	 * Becomes true only in onServiceConnected, when the service reports in-app billing supported;
	 * dispose sets it back to false.
	 */
	boolean mSetupDone = false;
	boolean mSubscriptionsSupported = false;
	/**
	 * Set to null when the service disconnects, while mSetupDone stays as it was, so each call
	 * checks both.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so queryInventoryAsync can report to its listener on the UI
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// the purchase waiting for handleActivityResult
	int mRequestCode;
	/**
	 * The buy result intent does not say the item type, so the type is kept here to build the
	 * Purchase.
	 */
	String mPurchasingItemType;
	/**
	 * Non-null only while a purchase waits for its result; it is cleared when the result is
	 * handled or on dispose.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}

	/**
	 * Binds to the billing service. The listener hears success once the service says in-app
	 * billing is supported; a missing service is reported as billing unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection callbacks come later on the main thread, so the listener hears the
		// outcome from onServiceConnected, not from startSetup.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starting from "unavailable" means a null interface is reported as billing
				// unavailable.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						String packageName = mContext.getPackageName();
						response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							// Subscription support is asked only after in-app billing is
							// confirmed; otherwise it stays false.
							mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
									ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Error: " + e.getMessage());
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(response,
							mSetupDone ? "Setup successful." : "Billing unavailable."));
				}
			}
		};

		Intent serviceIntent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		serviceIntent.setPackage(Consts.MARKET_BILLING_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		// A missing service package or a failed bind reports "unavailable" to the listener right
		// away, and no connection callback follows.
		if (services == null || services.isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose does not try to unbind a connection that was never bound.
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// registered; that is logged and disposal goes on.
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
		mServiceConn = null;
		mService = null;
		// With the listener gone, a late handleActivityResult returns false.
		mPurchaseListener = null;
	}

	public boolean subscriptionsSupported() {
		return mSetupDone && mSubscriptionsSupported;
	}

	/**
	 * Starts the service's buy page; the outcome arrives through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		if (!mSetupDone || mService == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
		} else if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Subscriptions are not available.");
		} else {
			try {
				logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
						extraData);
				int response = getResponseCode(buyIntentBundle);
				// The service sends the buy page as a PendingIntent under the BUY_INTENT key.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
					// These are saved before the page starts, so handleActivityResult can
					// recognise the reply by its request code.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					mPurchasingItemType = itemType;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					// On success the listener is not called here; it hears the outcome later from
					// handleActivityResult.
					return;
				}
				Log.e(TAG, "Unable to buy item, error response: " + response);
				// An OK code without a pending intent is reported as error 6, so the listener
				// never sees success without a buy page.
				result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
						"Unable to buy item");
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, "Error: " + e.getMessage());
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent.");
			} catch (RemoteException e) {
				Log.e(TAG, "Error: " + e.getMessage());
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while starting purchase flow");
			}
		}
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Hands the buy page's result to the purchase listener. False when the result is not the one
	 * launchPurchaseFlow waits for. Only a purchase whose signature checks out is reported as done.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or when no purchase is pending, are left for the caller
		// to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so the same result delivered twice is
		// handled only once.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else {
			// If the intent has no extras, getResponseCode gives OK, and the missing purchase data
			// then fails signature verification.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (!Security.verifyPurchase(mPublicKey, purchaseData, signature)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					Log.e(TAG, "Error: " + e.getMessage());
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads owned purchases on a worker thread; the listener is called on the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				// This stays "unavailable" when setup is not done, and the listener then gets an
				// empty Inventory.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mSetupDone && mService != null) {
						List<Purchase> owned = new ArrayList<Purchase>();
						response = readPurchases(inv, ITEM_TYPE_INAPP, owned);
						// Subscriptions are read only when the in-app read succeeded and
						// subscriptions are supported.
						if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
							response = readPurchases(inv, ITEM_TYPE_SUBS, owned);
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Error: " + e.getMessage());
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				// The worker thread does the remote calls, and the result is posted to the main
				// looper.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the owned purchases of one item type into inv and hands their receipts to the
	 * publisher's server (with restore every receipt, else only those it has not validated yet),
	 * then refreshes the access list from the server. Returns 0 when purchases were found,
	 * NO_PURCHASES_FOUND when none, else the service's error code.
	 */
	public int queryPurchases(Inventory inv, String itemType, boolean restore) throws JSONException, RemoteException {
		if (!mSetupDone || mService == null) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}

		List<Purchase> owned = new ArrayList<Purchase>();
		// readPurchases keeps only receipts whose signature verifies, so only those can reach the
		// server.
		int response = readPurchases(inv, itemType, owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}

		final List<Purchase> toSend = new ArrayList<Purchase>();
		for (Purchase p : owned) {
			// With restore false, tokens this process has already validated are skipped; restore
			// true sends them all again.
			if (restore || !sSentTokens.contains(p.getToken())) {
				toSend.add(p);
			}
		}

		// The network work runs on its own thread, so this method returns before the server has
		// answered.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerValidation serverValidation = new ServerValidation();
				for (Purchase p : toSend) {
					ServerValidation.ServerValidationResponse validation = serverValidation
							.validateSignatureOnServer(p.getOriginalJson(), p.getSignature());
					if (validation != null && validation.isValidated()) {
						// Only validated tokens are recorded, so a receipt the server refused is
						// sent again by the next query.
						sSentTokens.add(p.getToken());
					} else {
						Log.e(TAG, "Receipt not validated: " + p.getSku());
					}
				}
				// The server's list decides access, whatever was sent.
				BillingService.refreshAccessToIssues(serverValidation);
			}
		}).start();

		// The result comes from the device's own list, not the server's. For example, two verified
		// purchases give 0, and none gives 9.
		return owned.isEmpty() ? NO_PURCHASES_FOUND : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The price the billing service gives for a product, "" if none.
	 */
	public String getPricesDev(String sku, String itemType) throws RemoteException {
		if (!mSetupDone || mService == null) {
			return "";
		}

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);
		Bundle query = new Bundle();
		// The query asks for one product id, and the loop below matches the reply against that id.
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
		// A failed query or a reply with no details list gives "", the same as an unknown product.
		if (getResponseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK || details == null) {
			return "";
		}

		for (String json : details) {
			try {
				JSONObject o = new JSONObject(json);
				if (sku.equals(o.optString("productId"))) {
					// The price is the service's ready-formatted text, not a number.
					return o.optString("price");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
		return "";
	}

	/**
	 * Adds the owned purchases of one type whose signature checks out to inv and to owned.
	 */
	int readPurchases(Inventory inv, String itemType, List<Purchase> owned) throws RemoteException {
		// The service returns owned items page by page; a null token asks for the first page.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.e(TAG, "getPurchases() failed: " + response);
				// On a failed page, purchases from earlier pages stay in inv and owned, while the
				// caller gets the error code.
				return response;
			}

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				// If the signature list is shorter than the data list, the signature is null and
				// verifyPurchase rejects the item.
				String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
				if (!Security.verifyPurchase(mPublicKey, purchaseData, signature)) {
					Log.e(TAG, "Purchase signature verification failed, not adding item.");
					continue;
				}
				try {
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					inv.addPurchase(purchase);
					owned.add(purchase);
				} catch (JSONException e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
			}
			// A null or empty continuation token means this was the last page.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The service sends the code as an int or a long; a missing code means success.
	 */
	static int getResponseCode(Bundle b) {
		// For example, an Integer 0 gives 0, a Long 6 gives 6, a missing key gives 0, and any
		// non-number value gives 6.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return o == null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ERROR;
	}
}
