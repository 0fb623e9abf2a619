/*
 * Turns raw touch events into drag, pinch-zoom and touch-up callbacks on a listener. onTouch wraps
 * each MotionEvent and runs a small state machine in touchMode. A first finger starts a drag, a
 * second finger close enough horizontally switches to zoom, and lifting any finger ends whichever
 * gesture was active. Drag offsets are measured from the first touch point, zoom scales from the
 * finger spacing at zoom start, and every event ends with onTouchEventHandled.
 */
package com.bramelin.reader.pageview;

import android.graphics.PointF;
import android.view.MotionEvent;

public class ReaderGestureDetector {
	
	static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    
    int touchMode = NONE;
    
    boolean singleTouchMode = false;
    PointF singleTouch = new PointF();
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    
    private OnReaderGestureDetectorListener listener;
    
    public interface OnReaderGestureDetectorListener{
    	void onDragBegin(float x, float y);
    	
    	void onDrag(float dx, float dy);
    	
    	void onDragEnd(float x, float y);
    	
    	void onZoomBegin();
    	
    	void onZoom(float mx, float my, float mpx, float mpy);
    	
    	void onZoomEnd(float x, float y);
    	
    	void onTouchUp(float x, float y);
    	
    	void onSingleTapConfirmed(float x, float y);
    	
    	void onTouchEventHandled();
    }

	public ReaderGestureDetector(OnReaderGestureDetectorListener listener) {
		this.listener = listener;
	}

	/**
	 * Both helpers read pointers 0 and 1, so they need an event with at least two pointers. For
	 * fingers at (100,100) and (100,300) the midpoint is (100,200) and the spacing is 200.
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	private float spacing(WrapMotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float) Math.sqrt(x * x + y * y);
	}
	
	public boolean onTouch(MotionEvent motionEvent) {
		
		WrapMotionEvent wrappedEvent = WrapMotionEvent.wrap(motionEvent);
		
	    // Masking drops the pointer-index bits, so any additional finger going down matches
	    // ACTION_POINTER_DOWN.
	    switch (wrappedEvent.getAction() & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_DOWN:
	    	singleTouchMode = true;
	    	singleTouch.set(wrappedEvent.getX(), wrappedEvent.getY());
	        start.set(wrappedEvent.getX(), wrappedEvent.getY());
	        touchMode = DRAG;
	        
	        listener.onDragBegin(wrappedEvent.getX(), wrappedEvent.getY());
	        
	        break;
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	// Zoom starts only when the primary pointer's x is within 200 pixels of the drag start
	    	// and the fingers are more than 10 pixels apart; otherwise drag mode stays.
	    	if(Math.abs(wrappedEvent.getX() - start.x) < 200) {
		    	singleTouchMode = false;
		        oldDist = spacing(wrappedEvent);
		        if (oldDist > 10f) {
		            midPoint(mid, wrappedEvent);
		            touchMode = ZOOM;
		            
		            listener.onZoomBegin();
		        }
	        }
	        break;
	        
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP:
	    	
	    	singleTouchMode = false;
	    	
	    	listener.onTouchUp(wrappedEvent.getX(), wrappedEvent.getY());
	    	
	    	if(touchMode == DRAG) {
	    		
	    		touchMode = NONE;
            	
            	listener.onDragEnd(wrappedEvent.getX(), wrappedEvent.getY());
            }
	    	else if(touchMode == ZOOM) {
            	touchMode = NONE;
            	
            	listener.onZoomEnd(wrappedEvent.getX(), wrappedEvent.getY());
            }
            // Both up actions end the gesture, so after lifting one of two fingers, moves report
            // nothing until a new ACTION_DOWN.
            touchMode = NONE;
	    	
	    	break;
	    	
	    case MotionEvent.ACTION_MOVE:
	    	
	    	singleTouchMode = false;
	    	
	        if (touchMode == DRAG) {
	            // Offsets are cumulative from the first touch: a start of (50,80) with the finger
	            // now at (70,60) gives dx 20 and dy -20.
	            float dx = wrappedEvent.getX() - start.x;
	            float dy = wrappedEvent.getY() - start.y;
	            
	            listener.onDrag(dx, dy);
	            
	        } else if (touchMode == ZOOM) {
	            float newDist = spacing(wrappedEvent);
	            if (newDist > 10f) {
	                // Scale is relative to the spacing at zoom start: 200 then 300 gives 1.5,
	                // passed as both x and y scale around the fixed midpoint.
	                float scale = newDist / oldDist;
	                
	                listener.onZoom(scale, scale, mid.x, mid.y);
	            }
	        }
	        break;
	    }
	    
	    listener.onTouchEventHandled();
        
	    return true;
	}
	
	/**
	 * Forwards each pointer-indexed query straight to the wrapped MotionEvent held in the
	 * inherited event field.
	 */
	public static class EclairMotionEvent extends WrapMotionEvent {
		protected EclairMotionEvent(MotionEvent event) {
			super(event);
		}

		@Override
		public int getPointerCount() {
			return event.getPointerCount();
		}

		@Override
		public int getPointerId(int pointerIndex) {
			return event.getPointerId(pointerIndex);
		}

		@Override
		public float getX(int pointerIndex) {
			return event.getX(pointerIndex);
		}

		@Override
		public float getY(int pointerIndex) {
			return event.getY(pointerIndex);
		}
	}
}
