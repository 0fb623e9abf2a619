/*
 * Talks to the Market in-app billing service through API version 2 request bundles, and also
 * classifies product ids by substring. Each BillingRequest subclass builds a bundle and sends it
 * through the shared mService proxy. runRequest runs a request at once when connected; otherwise
 * it starts a bind and queues the request in the static mPendingRequests. onServiceConnected then
 * sets mService and drains that queue through runPendingRequests. Requests that return a
 * non-negative request id wait in mSentRequests until checkResponseCode hands them their response
 * code and drops them. Purchase access is confirmed by ServerValidation on worker threads and
 * relayed through ResponseHandler.
 */
package com.bramelin.reader.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";
	/**
	 * FIFO queue of requests waiting for a live connection, drained head-first by
	 * runPendingRequests; it is static, so every instance of this service shares it.
	 */
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Only runIfConnected adds entries, and only for request ids >= 0; checkResponseCode removes
	 * them.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Set in onServiceConnected and cleared on disconnect or on a RemoteException; while it is
	 * null, runIfConnected refuses to run anything.
	 */
	private static IMarketBillingService mService;

	/**
	 * Ids containing "autorenewsub" are treated as subscriptions, e.g. "x.autorenewsub.1month"
	 * gives "subs", while "x.issue12" gives "inapp".
	 */
	public static String getProductIdType(String productId) {
		String prodType = "inapp";

		if (isSubscriptionProductId(productId)) {
			prodType = "subs";
		}

		return prodType;
	}

	/**
	 * The match is a plain substring test, so ".1month" can appear anywhere in the id; a null id
	 * throws NullPointerException.
	 */
	public static Boolean is1monthSubscriptionProductId(String s) {
		return s.contains(".1month");
	}

	public static Boolean is1yearSubscriptionProductId(String s) {
		return s.contains(".1year");
	}

	/**
	 * Every id that is not a subscription counts as a single issue, including ids that
	 * isTestProductId matches.
	 */
	public static Boolean isSingleIssueProductId(String s) {
		return !isSubscriptionProductId(s);
	}

	public static Boolean isSubscriptionProductId(String s) {
		return s.contains("autorenewsub");
	}

	public static Boolean isTestProductId(String s) {
		return s.contains("android.test");
	}

	/**
	 * A true result only means bindService accepted the request, because the connection arrives
	 * later in onServiceConnected and mService is still null on return; a SecurityException is
	 * logged and reported as false.
	 */
	private boolean bindToMarketBillingService() {
		try {
			Log.i(TAG, "binding to Market billing service");
			boolean bindResult;

			if (Build.VERSION.SDK_INT >= 21) {
				// implicit service intents need an explicit package from API 21 on
				Intent inte = new Intent("com.android.vending.billing.MarketBillingService.BIND");

				inte.setPackage("com.android.vending");
				bindResult = bindService(inte, this, Context.BIND_AUTO_CREATE);
			} else {
				bindResult = bindService(
						new Intent("com.android.vending.billing.MarketBillingService.BIND"), this,
						Context.BIND_AUTO_CREATE);
			}

			if (bindResult) {
				return true;
			} else {
				Log.e(TAG, "Could not bind to service.");
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	/**
	 * The entry is removed even when no request is found, so each request id gets at most one
	 * responseCodeReceived call.
	 */
	private void checkResponseCode(long requestId,
			Consts.ResponseCode responseCode) {
		BillingRequest request = mSentRequests.get(requestId);
		if (request != null) {
			Log.d(TAG,
					request.getClass().getSimpleName() + ": "
							+ responseCode);
			request.responseCodeReceived(responseCode);
		}
		mSentRequests.remove(requestId);
	}

	/**
	 * Validation runs on a new thread because it calls the server; refreshAccessToIssues runs with
	 * the same ServerValidation whether or not validation succeeded.
	 */
	private void purchaseStateChanged(final int startId,
			final String signedData, final String signature) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerValidation serverValidation = new ServerValidation();
				ServerValidation.ServerValidationResponse response = serverValidation
						.validateSignatureOnServer(signedData, signature);
				if (response != null && response.isValidated) {
					ArrayList<String> arr = new ArrayList<String>();
					String[] notifyIdsArray;

					for (String string : response.validatedNotificationIds) {
						arr.add(string);
					}

					if (!arr.isEmpty()) {
						notifyIdsArray = arr.toArray(new String[arr.size()]);
					}
				}
				refreshAccessToIssues(serverValidation);
			}
		}).start();
	}

	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}

	/**
	 * On a worker thread, asks the server which products are purchased, passes the validated ids
	 * to SharedPreferencesManager, then notifies ResponseHandler once per product; a null response
	 * leaves stored access and observers untouched.
	 */
	public static void refreshAccessToIssues(final ServerValidation sv) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerValidation.ServerAccessResponse response = sv.checkProductsPurchaseStates();
				if (response != null) {
					SharedPreferencesManager.putAccessProductIds(response.validatedProducts);

					for (String productId : response.validatedProducts) {
						Log.e("AccessServerResponse",
								"access granted to issue: " + productId);
						ResponseHandler.purchaseResponse(ReaderLibApplicationBase
								.getInstance(), productId);
					}
				}
			}
		}).start();
	}

	/**
	 * A request leaves the queue only after it has run. If one fails, the method rebinds and
	 * returns, which keeps that request and all later ones queued for the next onServiceConnected.
	 */
	private void runPendingRequests() {
		int maxStartId = -1;
		for (;;) {
			BillingRequest request = mPendingRequests.peek();
			if (request != null) {
				if (request.runIfConnected()) {
					// Remove the request
					mPendingRequests.remove();
					if (maxStartId < request.getStartId()) {
						// Find the largest startId -- we'll stop the service
						// after we're done processing it.
						maxStartId = request.getStartId();
					}
				} else {
					// Not connected, so bind again and bail for now. The
					// remaining requests run once the service is connected.
					bindToMarketBillingService();
					return;
				}
			} else {
				break;
			}
		}

		// stopSelf(id) stops the service only if id is its latest start id. With queued start ids
		// 3, -1 and 5, stopSelf(5) runs; a queue holding only -1 ids never stops it.
		if (maxStartId >= 0) {
			Log.i(TAG, "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

	public boolean checkBillingSupported(String productType) {
		return new CheckBillingSupported(productType).runRequest();
	}

	/**
	 * Like refreshAccessToIssues, it queries the server on a worker thread and notifies per
	 * validated product, but it stores nothing in shared preferences.
	 */
	public void checkProductsPurchaseStates(Collection<String> ids) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerValidation sv = new ServerValidation();
				ServerValidation.ServerAccessResponse response = sv.checkProductsPurchaseStates();
				if (response != null) {
					for (String productId : response.validatedProducts) {
						ResponseHandler.purchaseResponse(BillingService.this, productId);
					}
				}
			}
		}).start();
	}

	public void handleCommand(Intent intent, int startId) {
		// With START_STICKY, Android may restart the service and deliver a null intent.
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
			// A missing response_code extra falls back to the RESULT_ERROR ordinal, so it reads as
			// an error; a missing request_id falls back to -1.
			int responseCodeIndex = intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode responseCode = Consts.ResponseCode
					.valueOf(responseCodeIndex);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service; it is driven only through start
		// commands or direct method calls.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "Billing service connected");
		// The proxy must be set before the queue is drained, because runIfConnected checks
		// mService.
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		mService = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);

		return Service.START_STICKY;
	}

	/**
	 * Attaching a base context lets an instance created with new, rather than by the system, call
	 * bindService and getPackageName.
	 */
	public void setContext(Context mContext) {
		this.attachBaseContext(mContext);
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound;
			// that case is swallowed.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// This might happen if the service was disconnected
		}
	}

	class CheckBillingSupported extends BillingRequest {

		public String mProductType = null;

		public CheckBillingSupported(String prdType) {
			// Start id -1 keeps this request from ever being chosen by stopSelf in
			// runPendingRequests.
			super(-1);
			this.mProductType = prdType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (this.mProductType != null) {
				request.putString("ITEM_TYPE", mProductType);
			}
			Bundle response = mService.sendBillingRequest(request);
			int responseCodeIndex = response.getInt("RESPONSE_CODE");
			Log.i(TAG, "CheckBillingSupported response code: "
					+ Consts.ResponseCode.valueOf(responseCodeIndex));
			// Billing counts as supported only when the returned code equals the RESULT_OK
			// ordinal.
			boolean billing1Supported = responseCodeIndex == Consts.ResponseCode.RESULT_OK
					.ordinal();
			ResponseHandler
					.checkBillingSupportedResponse(billing1Supported, mProductType);
			// The outcome was already delivered synchronously through ResponseHandler, so no later
			// RESPONSE_CODE lookup is needed for this request.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class GetPurchaseInformation extends BillingRequest {
		/**
		 * The nonce is kept in a field so that onRemoteException can remove the nonce from the
		 * same run.
		 */
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			// Removing the nonce stops a request that never reached the Market from leaving it
			// registered in Security.
			Security.removeNonce(mNonce);
		}

		@Override
		protected long run() throws RemoteException {
			// A fresh nonce is generated on every run, including a rerun from the pending queue
			// after a failure.
			mNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mDeveloperPayload;
		public final String mProductId;

		public final String mProductType;

		public RequestPurchase(String itemId, String itemType,
				String developerPayload) {
			super(-1);
			mProductId = itemId;
			this.mDeveloperPayload = developerPayload;
			this.mProductType = itemType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			request.putString("ITEM_TYPE", this.mProductType);

			if (mDeveloperPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			}

			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response
					.getParcelable("PURCHASE_INTENT");

			// Without PURCHASE_INTENT there is no buy page to show, so the request is not tracked.
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}

			Intent intent = new Intent();
			// The empty Intent is passed along with the PendingIntent to the registered observer,
			// which starts the buy page; if no observer is registered, ResponseHandler only logs.
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	abstract class BillingRequest {
		protected long mRequestId;
		private final int mStartId;

		public BillingRequest(int startId) {
			mStartId = startId;
		}

		public int getStartId() {
			return mStartId;
		}

		/**
		 * Logs at error level whatever code came back, including RESULT_OK.
		 */
		protected void logResponseCode(String method, Bundle response) {
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response
					.getInt("RESPONSE_CODE"));
			String errorMsg = method + " received " + responseCode.toString();
			Log.e(TAG, errorMsg);
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			// Every request bundle sent by this class declares API version 2.
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", BillingService.this
					.getPackageName());
			return request;
		}

		protected void onRemoteException(RemoteException e) {
			Log.w(TAG, "remote billing service crashed");
			// Clearing mService makes the next runIfConnected report "not connected", which leads
			// runRequest or runPendingRequests to rebind.
			mService = null;
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		/**
		 * Returns true once run() completes and false when there is no proxy or the call threw;
		 * e.g. run() returning 42 stores this request under key 42 in mSentRequests.
		 */
		public boolean runIfConnected() {
			Log.d(TAG, getClass().getSimpleName());
			if (mService != null) {
				try {
					mRequestId = run();
					Log.d(TAG, "request id: " + mRequestId);
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					return true;
				} catch (RemoteException e) {
					onRemoteException(e);
					return false;
				}
			}
			return false;
		}

		/**
		 * Returns true when the request ran or was queued behind a started bind; it returns false
		 * only when binding fails, and the request is then dropped.
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}
	}
}
