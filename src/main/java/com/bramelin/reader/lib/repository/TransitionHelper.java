package com.bramelin.reader.lib.repository;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

/**
 * Opens a TransitionTarget: a locked target goes to the upsell screen (which calls go() again after a
 * purchase); otherwise a target with an Intent is loaded, then the listener is told (onWillOpenTarget) and
 * the Intent, if any, is started. A failed load or a target still locked after the upsell ends in onWillCancel.
 */
public class TransitionHelper implements IDownloadedContentLoader {
	static final String TAG = "TransitionHelper";

	public interface TransitionHelperListener {
		void onWillOpenTarget();

		void onWillCancel();
	}

	private final ReaderActivityBase activity;
	private final TransitionTarget target;
	private final boolean showProgress;
	private TransitionHelperListener listener;
	private ProgressDialog progressDialog;
	private boolean upsellShown = false;

	/**
	 * @param showProgress shows a progress dialog while the target loads
	 */
	public TransitionHelper(ReaderActivityBase activity, TransitionTarget target, boolean showProgress) {
		this.activity = activity;
		this.target = target;
		this.showProgress = showProgress;
	}

	public TransitionHelper(ReaderActivityBase activity, ContentImagePage page, boolean showProgress) {
		this(activity, new TransitionTarget(page), showProgress);
	}

	public void setTransitionHelperListener(TransitionHelperListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs the transition; may be called again on the same helper (the upsell screen does so).
	 */
	public void go() {
		final IContent content = target == null ? null : target.getContent();
		if (content == null) {
			open();
			return;
		}
		if (content.isLocked()) {
			if (upsellShown || activity == null) {
				cancel();
			} else {
				upsellShown = true;
				activity.startUpsellActivity(this);
			}
			return;
		}
		// In-place page/PDF jumps and print page images (ContentImage has no loader of its own) are
		// shown by the screen that opens them, so they are not loaded first.
		if (target.getIntent() == null || content instanceof ContentImage) {
			open();
			return;
		}
		if (showProgress && activity != null && !activity.isFinishing()) {
			try {
				progressDialog = ProgressDialog.show(activity, "", "Loading...", true, false);
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
		content.startLoadingWithDisplayTarget(this);
	}

	@Override
	public void onContentLoaded(IContent iContent) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				dismiss();
				open();
			}
		});
	}

	@Override
	public void onDownloadError(IContent iContent, Exception x) {
		Log.e(TAG, "Error loading target: " + (x == null ? "" : x.getMessage()));
		runOnUi(new Runnable() {
			@Override
			public void run() {
				dismiss();
				cancel();
			}
		});
	}

	private void open() {
		if (listener != null) listener.onWillOpenTarget();
		Intent intent = target == null ? null : target.getIntent();
		if (intent != null && activity != null) activity.startActivity(intent);
	}

	private void cancel() {
		if (listener != null) listener.onWillCancel();
	}

	private void dismiss() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
			progressDialog = null;
		}
	}

	private void runOnUi(Runnable r) {
		if (activity != null) activity.runOnUiThread(r);
		else r.run();
	}
}
