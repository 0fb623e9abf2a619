/*
 * Passes touch events to a GestureDetector and forwards its callbacks to a TouchListener, adding a
 * report when a scroll ends. onTouchEvent must receive every event, starting with ACTION_DOWN.
 * There it clears the scroll and fling flags and records the start X. onScroll sets scrolling and
 * an accepted onFling sets flung. On ACTION_UP or ACTION_CANCEL, a scroll that was not flung
 * produces onScrollUp with the raw X offset.
 */
package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * GestureDetector wrapper for the article swiper. Besides the usual gestures it reports
 * onFling(velocityX) (negative = finger moved left, i.e. to the next page) and, when a scroll ends with
 * ACTION_UP/CANCEL without a fling, onScrollUp(offset) with the total horizontal offset in px, positive =
 * finger moved right. (onScroll's own distances are start minus current, the opposite sign.)
 */
public class TouchHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	public interface TouchListener {
		void onLongPress(MotionEvent e);

		boolean onSingleTapConfirmed(MotionEvent e);

		boolean onSingleTapUp(MotionEvent e);

		boolean onDoubleTap(MotionEvent e);

		boolean onDown(MotionEvent e);

		void onShowPress(MotionEvent e);

		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		boolean onFling(float direction);

		boolean onScrollUp(float distance);
	}

	private final GestureDetector detector;
	private final TouchListener listener;
	private boolean scrolling = false;
	private boolean flung = false;
	private float downX;

	public TouchHandler(Context context, TouchListener listener) {
		this.listener = listener;
		detector = new GestureDetector(context, this);
		detector.setOnDoubleTapListener(this);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			scrolling = false;
			flung = false;
			downX = ev.getRawX();
		}
		// The detector runs before the up check, so a fling detected on this ACTION_UP has already
		// set flung.
		boolean handled = detector.onTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
			scrolling = false;
			// Example: down at raw X 500 and up at 320 gives -180. The listener's result is ORed
			// in, so either side handling the event counts.
			if (!flung) handled = listener.onScrollUp(ev.getRawX() - downX) || handled;
		}
		return handled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return listener.onDown(e);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		listener.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return listener.onSingleTapUp(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Without both events the gesture is not marked as a scroll, so no onScrollUp follows.
		if (e1 == null || e2 == null) return false;
		scrolling = true;
		return listener.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		listener.onLongPress(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Mostly vertical flings are not handled and leave flung false, so the end of the scroll
		// is still reported.
		if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
		// Only a fling the listener accepts suppresses onScrollUp.
		flung = listener.onFling(velocityX);
		return flung;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return listener.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return listener.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// Double-tap sub-events are not consumed; only onDoubleTap is forwarded.
		return false;
	}
}
