/*
 * Callbacks a PDF renderer sends to an overlay: gestures, a finished render with its matrix and
 * size, and a signal that the page image is ready.
 */
package com.bramelin.reader.pageview;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public interface PDFViewListener
{
	public void onScale(ScaleGestureDetector detector);
	public void onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3);
	public void onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3);

	public void onFinishRender(Matrix matrix, int w, int h);

	public void hideProgressBar();
}
