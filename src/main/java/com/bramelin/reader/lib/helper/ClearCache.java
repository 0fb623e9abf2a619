package com.bramelin.reader.lib.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import com.bramelin.reader.application.ReaderLibApplicationBase;

/**
 * Click listener that clears the cached content (issue files, entry status, stored data, products) on a
 * worker thread. The click view may be null. The settings screen passes false and gets a progress dialog
 * and the "cleared by settings" mark; a screen that closes at once (login) passes true and clears silently.
 */
public class ClearCache implements View.OnClickListener {
	static final String TAG = "ClearCache";

	private static ProgressDialog progressDialog;
	private static boolean running = false;

	private final Activity activity;
	private final boolean silent;

	public ClearCache(Activity activity, boolean isClearing) {
		this.activity = activity;
		this.silent = isClearing;
	}

	/**
	 * Shows the "clearing" dialog, e.g. again after the activity was recreated during a clear.
	 */
	public static synchronized void showClearingCacheProgressDialog(Activity activity) {
		dismissDialog();
		if (activity == null || activity.isFinishing()) return;
		try {
			progressDialog = ProgressDialog.show(activity, "", "Clearing cache. Please wait...", true);
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	private static synchronized void dismissDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		final ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
		synchronized (ClearCache.class) {
			if (running || app == null) return;
			running = true;
		}
		if (!silent) showClearingCacheProgressDialog(activity);
		app.stopParsing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (app.cacheIssueManager != null) app.cacheIssueManager.stopCachingIssue("ClearCache");
					if (app.rootFeed != null) {
						app.rootFeed.clearEntriesStatus();
						app.rootFeed.removeIssueContents();
						app.rootFeed.getDcsm().ClearData();
					}
					if (app.productsManager != null) app.productsManager.clear();
				} catch (Exception e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
				Runnable done = new Runnable() {
					@Override
					public void run() {
						app.setCacheCleared(true);
						if (!silent) app.setClearCacheBySettings(true);
						app.clearWebHistory = true;
						app.stopParsing = false;
						dismissDialog();
						synchronized (ClearCache.class) {
							running = false;
						}
					}
				};
				if (activity != null) activity.runOnUiThread(done);
				else done.run();
			}
		}, TAG).start();
	}
}
