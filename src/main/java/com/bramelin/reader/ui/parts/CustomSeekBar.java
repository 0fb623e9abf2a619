/*
 * Draws a horizontal seek bar from five drawables, two end caps, two track fills and a slider,
 * without any child views. The value lies between minValue and maxValue. dispatchDraw turns the
 * value's fraction of that range into the slider's x position, and touches turn an x position back
 * into a value. Only touch-driven changes reach the listener, so programmatic setValue calls never
 * echo back to it.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;

public class CustomSeekBar extends ViewGroup {
	
	/**
	 * Multiplies each channel by 1 and adds 0x44, which washes the bar out while the view is
	 * disabled.
	 */
	private static ColorFilter disableFilter = new LightingColorFilter(0xffffff, 0x444444);
	
	private Drawable left = null;
	private Drawable leftCenter = null;
	private Drawable right = null;
	private Drawable rightCenter = null;
	private Drawable slider = null;

	private int minValue = 0;
	private int maxValue = 100;
	private int value = 0;
	private CustomSeekBarListener listener = null;
	/**
	 * Intrinsic drawable sizes are divided by its density when drawing and hit-testing.
	 */
	private DisplayMetrics dm;
	
	
	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		dm = ReaderLibApplicationBase.getInstance().GetAppCurrentDisplayMetrics();		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	left = getResources().getDrawable(R.drawable.audio_bar_left, null);
        	leftCenter = getResources().getDrawable(R.drawable.audio_bar_left_center, null);
        	right = getResources().getDrawable(R.drawable.audio_bar_right, null);
        	rightCenter = getResources().getDrawable(R.drawable.audio_bar_right_center, null);
        	slider = getResources().getDrawable(R.drawable.audio_bar_slider, null);
        } else {
	    	left = getResources().getDrawable(R.drawable.audio_bar_left);
	    	leftCenter =getResources().getDrawable(R.drawable.audio_bar_left_center);
	    	right = getResources().getDrawable(R.drawable.audio_bar_right);
	    	rightCenter = getResources().getDrawable(R.drawable.audio_bar_right_center);
	    	slider = getResources().getDrawable(R.drawable.audio_bar_slider);
        }

	}

	/**
	 * There are no child views to lay out; all drawing happens in dispatchDraw.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// do nothing here
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Filters are reset to null on every draw, so re-enabling the view restores the normal
		// colours.
		ColorFilter filter = (!this.isEnabled()) ? disableFilter : null;
		left.setColorFilter(filter);
		right.setColorFilter(filter);
		
		rightCenter.setColorFilter(filter);
		leftCenter.setColorFilter(filter);
		
		slider.setColorFilter(filter);
		
		float density = dm.density;
		
		int leftHeight   = (int) (left.getIntrinsicHeight()   / density);
		int posY         = (getHeight() - leftHeight)/2;
		
		int sliderHeight = (int) (slider.getIntrinsicHeight() / density);
		int sliderY      = (getHeight() - sliderHeight)/2;
		int sliderHalf   = sliderHeight / 2;
		
		// The slider is a square with side sliderHeight. For example, width 200, slider 20 and
		// value 50 of 0..100 give sliderX 90 and a slider centre at 100.
		int sliderX      = (int)
				((getWidth() - sliderHeight)
				* getCurrentPositionInPercent());
		
		
		slider.setBounds(new Rect(
				sliderX            ,
				sliderY            , 
				sliderX + sliderHeight,
				sliderY + sliderHeight));
		left.setBounds(new Rect(
				0                                   , 
				posY  , 
				(int) (left.getIntrinsicWidth()  / density), 
				posY + leftHeight));
		// Each fill meets the slider centre, so the two fills split the track at the current
		// value.
		leftCenter.setBounds(new Rect(
				left.getBounds().right                  , 
				posY           , 
				sliderX + sliderHalf, 
				posY + leftHeight));
		
		int rightwidth = (int) (right.getIntrinsicWidth() / density);
		right.setBounds(new Rect(
				getWidth() - rightwidth,
				posY, 
				getWidth()     , 
				posY + leftHeight));
		int right2Center_X = getWidth() - rightwidth;
		rightCenter.setBounds(new Rect(
				sliderX + sliderHalf, 
				posY, 
				right2Center_X , 
				posY + leftHeight));

		// The slider is drawn last so that it sits over the track.
		rightCenter.draw(canvas);
		right.draw(canvas);
		left.draw(canvas);
		leftCenter.draw(canvas);
		slider.draw(canvas);

	}


	
	protected float getCurrentPositionInPercent() {
		// value is offset by minValue. When min equals max, the float division yields Infinity
		// or NaN.
		return ((float)(value - minValue) / (maxValue - minValue));
	}


	public CustomSeekBarListener getListener() {
		return listener;
	}



	public int getMaxValue() {
		return maxValue;
	}

	public int getMinValue() {
		return minValue;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Clamps x so the slider centre stays inside the bar, then maps it linearly. With width 200
	 * and slider 20, a touch at 110 gives (110 - 10) / 180 = 0.555, which is value 55 in 0..100.
	 */
	protected void handleNewTouch(MotionEvent event) {
		if (isEnabled()) {
			int sliderWidth = (int)(slider.getIntrinsicWidth() / dm.density);
			int posX = (int)event.getX();
			
			if(posX < sliderWidth / 2) {
				posX = sliderWidth / 2;
			}

			if(posX > getWidth() - sliderWidth / 2) {
				posX = getWidth() - sliderWidth / 2;
			}
			
			float widthPercent  = ((float)(posX - (sliderWidth/2)) / (getWidth() - sliderWidth));
			int newValue = minValue + (int)((maxValue - minValue) * widthPercent);
			
			// Unchanged values are skipped, so the listener only hears real changes.
			if (getValue() != newValue) {
				setValue(newValue);
				if (listener != null) {
					listener.valueChanged(newValue);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		handleNewTouch(event);
		// Consuming every event, including the down event, keeps move events coming so that
		// dragging updates the value.
		return true;
	}
	

	public void setListener(CustomSeekBarListener listener) {
		this.listener = listener;
	}

	/**
	 * The range setters do not invalidate; the new range shows on the next redraw.
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}


	public void setValue(int value) {
		// Does not notify the listener; only handleNewTouch does that.
		if (this.value != value) {
			this.value = value;
			invalidate();
		}
	}

	public static interface CustomSeekBarListener {
		public void valueChanged (int value);
	}
	


}
