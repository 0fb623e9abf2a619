/*
 * Mutable width and height pair in whole ints, with a factory and a check for the zero size.
 */
package com.bramelin.reader.lib.model;

/**
 * Simple class to store width and height.
 */
public class Size {

	public int width;
	public int height;
	
	public Size() {
		
	}
	
	/**
	 * The casts truncate toward zero, so new Size(10.9, 4.2) gives 10 by 4.
	 */
	public Size(double w, double h) {
		this.width = (int)w;
		this.height = (int)h;
	}
	
	public Size(int w, int h) {
		this.width = w;
		this.height = h;
	}
	
	public static Size zeroSize() {
		return new Size(0,0);
	}
	
	/**
	 * True only when both sides are 0; a size of 0 by 5 is not zero.
	 */
	public boolean isZeroSize() {
		return (width == 0 && height == 0);
	}
	
}
