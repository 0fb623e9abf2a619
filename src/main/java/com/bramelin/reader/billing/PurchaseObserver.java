package com.bramelin.reader.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives billing events from {@link ResponseHandler}. Purchase state changes are posted to the
 * UI thread.
 */
public abstract class PurchaseObserver {

	private static final String TAG = "PurchaseObserver";

	private final Activity mActivity;

	/**
	 * May be null; the activity's UI thread is used then.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * Called on the UI thread.
	 */
	public abstract void onPurchaseStateChange(String productId);

	public abstract void onRestoreTransactionsResponse(int responseCode);

	/**
	 * Starts the market's buy page for a purchase request.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Error starting activity: " + e.getMessage());
		}
	}

	/**
	 * Posts onPurchaseStateChange to the UI thread without waiting for it.
	 */
	void postPurchaseStateChange(final String productId) {
		Runnable change = new Runnable() {
			public void run() {
				onPurchaseStateChange(productId);
			}
		};

		if (mHandler != null) {
			mHandler.post(change);
		} else if (mActivity != null) {
			mActivity.runOnUiThread(change);
		}
	}
}
