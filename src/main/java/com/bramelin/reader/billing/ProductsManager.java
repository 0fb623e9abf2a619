/*
 * Keeps the set of owned product ids and decides whether an issue feed may be opened. Purchases
 * and support checks go to the APIv3 billing service. initBilling, called from the constructor
 * when in-app billing is enabled, creates the billing service and loads owned ids from
 * SharedPreferencesManager on a worker thread. registerProductsManagerObserver installs a
 * PurchaseObserver with ResponseHandler. Billing callbacks then update the support flags, reload
 * owned ids and notify the single registered IProductsManagerObserver. The DB_INITIALIZED flag in
 * PREFS_BILLING makes restoreTransactions run once, until clear() resets it.
 */
package com.bramelin.reader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.HashSet;
import java.util.Set;

public class ProductsManager {
	public interface IProductsManagerObserver {
		public Activity getActivity();

		void OnOwnedProductsChanged();

		void OnBillingSupportedChanged();

		void transactionsRestoredWithResponseCode(int responseCode);

		void OnProductStateChanged(String productId, boolean okToConfirmNotifiaction);

		public void OnCantConnectToBillingService();
	}

	/**
	 * Stays null while in-app billing is disabled, even after getBillingService calls initBilling
	 * again.
	 */
	protected com.bramelin.reader.billing.APIv3.core.BillingService mBillingService;

	protected AbstractReaderPurchaseObserver mReaderPurchaseObserver;
	private Context context;

	protected Handler mHandler;

	private static final String PREFS_BILLING = "PREFS_BILLING";

	private static final String DB_INITIALIZED = "billing_db_initialized";

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;

	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	protected Boolean isBillingSupported = false;

	protected Boolean areSubscriptionProductsSupported = false;

	/**
	 * getOwnedProducts returns this live set, and doInitializeOwnedItems clears and refills it
	 * from a worker thread.
	 */
	protected Set<String> mOwnedProductIds = new HashSet<String>();

	private IProductsManagerObserver productsManagerObserver;

	private String restoreDBUUID = null;

	/**
	 * Read and written only under this object's monitor, so a second restoreTransactions is not
	 * sent while one is outstanding.
	 */
	boolean restoreTransactionsPending = false;

	public ProductsManager(Context context) {
		this.context = context;

		initBilling();
	}

	/**
	 * Asks the billing service on every call instead of reading the cached
	 * areSubscriptionProductsSupported field, the same as isBillingSupported.
	 */
	public Boolean areSubscriptionProductsSupported() {
		return getBillingService().checkBillingSupported();
	}

	public void buyProduct(Activity currentActivity, String productId) {
		getBillingService().buyProduct(currentActivity, productId,
				com.bramelin.reader.billing.APIv3.core.BillingService.getProductIdType(productId));
	}

	/**
	 * Only issue feeds with a non-empty product list are restricted, and owning any one product
	 * opens them: products [a, b] with owned {b} gives true, with owned {} gives false; a null or
	 * non-issue feed gives true.
	 */
	public boolean canUserAccessIssueFeed(ContentFeed feed) {
		boolean canAccess = true;

		if (feed != null && feed.getContentType() == ContentType.issue) {
			if (feed.getIssueProducts() != null && feed.getIssueProducts().size() != 0) {
				canAccess = false;
				// an owned product of the issue grants access
				for (String productId : feed.getIssueProducts()) {
					if (getOwnedProducts().contains(productId)) {
						canAccess = true;
						break;
					}
				}
			}
		}

		return canAccess;
	}

	/**
	 * Resetting DB_INITIALIZED makes the next restoreDatabase request a restore again; commit
	 * writes synchronously.
	 */
	public void clear() {
		mOwnedProductIds.clear();

		SharedPreferences prefs = context.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(DB_INITIALIZED, false);
		edit.commit();
	}

	/**
	 * Runs on the worker thread from initializeOwnedItems, or on the callback thread from
	 * onPurchaseStateChange; the observer is notified on that same thread.
	 */
	public void doInitializeOwnedItems() {
		mOwnedProductIds.clear();

		// get products from SharedPreferences
		mOwnedProductIds.addAll(SharedPreferencesManager.getAccessProductIds());

		onOwnedProductsChanged();
	}

	public com.bramelin.reader.billing.APIv3.core.BillingService getBillingService() {
		if (mBillingService == null) {
			initBilling();
		}
		return mBillingService;
	}

	public Set<String> getOwnedProducts() {
		return mOwnedProductIds;
	}

	/**
	 * When billing is disabled or the feed is not an issue, the answer defaults to true.
	 */
	public boolean hasContentFeedAnyProducts(ContentFeed feed) {
		if (VarsBase.isInAppBillingEnabled) {
			if (feed != null && feed.getContentType() == ContentType.issue) {
				if (feed.getIssueProducts() != null && feed.getIssueProducts().size() > 0) {
					return true;
				} else {
					return false;
				}
			}
		}

		// default
		return true;
	}

	public boolean hasContentFeedProduct(ContentFeed feed) {
		return hasContentFeedProduct(feed, false);
	}

	public boolean hasContentFeedProduct(ContentFeed feed, boolean subscriptionsOnly) {

		if (feed != null && feed.getContentType() == ContentType.issue) {
			for (String productId : feed.getIssueProducts()) {
				com.bramelin.reader.billing.APIv3.core.BillingService
						.isSubscriptionProductId(productId);
				if (subscriptionsOnly) {
					return true;
				}
			}

			return true;
		}

		// default
		return true;
	}

	public boolean hasContentFeedSubscriptionProduct(ContentFeed feed) {
		return hasContentFeedProduct(feed, true);
	}

	public void initBilling() {
		if (VarsBase.isInAppBillingEnabled) {
			// new Handler() attaches to the calling thread's Looper, so initBilling must run on a
			// thread that has one.
			mHandler = new Handler();

			mBillingService = new com.bramelin.reader.billing.APIv3.core.BillingService(context);

			initializeOwnedItems();
		}
	}

	protected void initializeOwnedItems() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	public Boolean isBillingSupported() {
		return getBillingService().checkBillingSupported();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getBillingService().onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		mBillingService.unbind();
	}

	protected void onOwnedProductsChanged() {
		if (productsManagerObserver != null) {
			productsManagerObserver.OnOwnedProductsChanged();
		}
	}

	public void registerProductsManagerObserver(IProductsManagerObserver observer) {
		productsManagerObserver = observer;

		// When billing is disabled, mHandler stays null and the purchase observer is built with a
		// null handler.
		if (mBillingService == null || mHandler == null) {
			initBilling();
		}

		mReaderPurchaseObserver = new AbstractReaderPurchaseObserver(productsManagerObserver
				.getActivity(), mHandler);

		// ResponseHandler holds a single observer, so this replaces any observer registered
		// earlier.
		ResponseHandler.register(mReaderPurchaseObserver);

		if (VarsBase.isInAppBillingEnabled) {
			if (mBillingService != null) {
				if (!mBillingService.checkBillingSupported()) {
					if (observer != null) {
						observer.OnCantConnectToBillingService();
					}
				}
			}
		}
	}

	/**
	 * The flag check and the pending mark share a lock with onRestoreTransactionsResponse, so
	 * concurrent calls send at most one restore.
	 */
	public void restoreDatabase() {

		synchronized (this) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
			if (!prefs.getBoolean(DB_INITIALIZED, false)) {
				if (!restoreTransactionsPending) {
					restoreTransactionsPending = true;
					getBillingService().restoreTransactions();
				}
			}
		}
	}

	public void unregisterProductsManagerObserver(IProductsManagerObserver observer) {
		// Only the observer currently registered can unregister; any other argument does nothing.
		if (productsManagerObserver == observer) {
			ResponseHandler.unregister(mReaderPurchaseObserver);
			productsManagerObserver = null;
		}
	}

	protected class AbstractReaderPurchaseObserver extends PurchaseObserver {
		public AbstractReaderPurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {

			Log.i("BILLING", "supported: " + supported + " with type:"
					+ ((type != null) ? type : " "));

			if (supported) {
				// The support flags are only ever set to true here, so a later unsupported result
				// leaves earlier values in place.
				isBillingSupported = true;

				restoreDatabase();

				if (type != null && type.equals("subs")) {
					areSubscriptionProductsSupported = true;
				}

			}

			if (productsManagerObserver != null) {
				productsManagerObserver.OnBillingSupportedChanged();
			}

		}

		@Override
		public void onPurchaseStateChange(String productId) {
			Log.i("BILLING", "onPurchaseStateChange() itemId: " + productId);

			// Owned ids are reloaded synchronously on the callback thread before the observer
			// hears of the change.
			doInitializeOwnedItems();

			onOwnedProductsChanged();

			if (productsManagerObserver != null) {
				productsManagerObserver.OnProductStateChanged(productId, true);
			}
		}

		// responseCode is a Consts.ResponseCode ordinal, 0 meaning RESULT_OK
		@Override
		public void onRestoreTransactionsResponse(int responseCode) {
			if (productsManagerObserver != null) {
				productsManagerObserver.transactionsRestoredWithResponseCode(responseCode);
			}

			synchronized (ProductsManager.this) {
				if (responseCode == 0) {
					Log.d("BILLING", "completed RestoreTransactions request");
				} else {
					// RestoreTransactions error
					Log.d("BILLING", "RestoreTransactions error: " + responseCode);
				}

				// Mark the database as initialized so that RestoreTransactions
				// is not requested on each run of the application.
				SharedPreferences prefs = context.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				// The flag is set even when the restore failed, so it is not retried until clear()
				// resets it.
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();

				// Clearing the pending mark lets a later clear() followed by restoreDatabase send
				// a new restore.
				restoreTransactionsPending = false;

			}
		}

	}
}
