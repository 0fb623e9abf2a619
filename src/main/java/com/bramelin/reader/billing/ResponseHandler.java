package com.bramelin.reader.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Relays billing responses to the registered {@link PurchaseObserver}.
 */
public class ResponseHandler {

	private static final String TAG = "ResponseHandler";
	/**
	 * Holds at most one observer. register replaces it.
	 */
	public static PurchaseObserver sPurchaseObserver;

	/**
	 * With no observer, the buy page is not started and the intent is dropped.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "UI is not running");
			return;
		}

		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	public static void checkBillingSupportedResponse(boolean supported,
			String type) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported, type);
		}
	}

	/**
	 * Notifies the registered observer, on a background thread, that the
	 * purchase state of a product changed.
	 * 
	 * @param productId
	 *            - the product whose state changed
	 */
	public static void purchaseResponse(final Context context, final String productId) {
		// Delivered on a new thread, so the caller never waits for the class lock.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same lock as register and unregister, so the observer cannot change between the
				// check and the call.
				synchronized (ResponseHandler.class) {
					if (sPurchaseObserver != null) {
						sPurchaseObserver.postPurchaseStateChange(productId);
					}
				}
			}
		}).start();
	}

	/** 
	 * Registers an observer that's interested in purchase state changes.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** 
	 * Passes a restore transactions response code to the registered observer.
	 */
	public static void responseCodeReceived(Context context, int responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(responseCode);
		}
	}

	/**
	 * Unregisters the observer that's interested in purchase state changes.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the observer whatever argument is passed.
		sPurchaseObserver = null;
	}
}
