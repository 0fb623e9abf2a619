/*
 * A WebView that tells a listener when a fling starts and when the scrolling it caused has
 * stopped. A GestureDetector sees every touch and marks a fling. Each scroll change during a fling
 * pushes the settle check back by SETTLE_MS, so onFlingStopped fires only once scrolling has been
 * still for 100 ms.
 */
package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports when a fling starts and when the scrolling it caused has settled (no scroll change
 * for SETTLE_MS).
 */
public class CustomWebView extends WebView {
	static final String TAG = "CustomWebView";
	static final long SETTLE_MS = 100;

	public interface OnFlingListener {
		void onFlingStarted();

		void onFlingStopped();
	}

	private OnFlingListener onFlingListener;
	private boolean flinging = false;
	private GestureDetector gestureDetector;

	/**
	 * This runs SETTLE_MS after the last scroll change of a fling. It clears the flag before
	 * notifying, so each fling reports "stopped" once.
	 */
	private final Runnable settleCheck = new Runnable() {
		@Override
		public void run() {
			if (flinging) {
				flinging = false;
				if (onFlingListener != null) onFlingListener.onFlingStopped();
			}
		}
	};

	public CustomWebView(Context context) {
		super(context);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				flinging = true;
				if (onFlingListener != null) onFlingListener.onFlingStarted();
				removeCallbacks(settleCheck);
				postDelayed(settleCheck, SETTLE_MS);
				// Returning false leaves the fling itself to the WebView, which still scrolls the
				// content.
				return false;
			}
		});
	}

	public void setOnFlingListener(OnFlingListener listener) {
		this.onFlingListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector only watches the event; the WebView still handles every touch through
		// super.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// A scroll change while flinging reschedules the check. For example, scrolls at 0, 40 and
		// 80 ms move the stop report to 180 ms.
		if (flinging) {
			removeCallbacks(settleCheck);
			postDelayed(settleCheck, SETTLE_MS);
		}
	}
}
