package com.bramelin.reader.pageview;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent. The base class knows one pointer only; wrap() hands out the multi-touch variant.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new ReaderGestureDetector.EclairMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public int getPointerCount() {
		return 1;
	}

	public int getPointerId(int pointerIndex) {
		return 0;
	}

	public float getX(int pointerIndex) {
		return getX();
	}

	public float getY(int pointerIndex) {
		return getY();
	}
}
