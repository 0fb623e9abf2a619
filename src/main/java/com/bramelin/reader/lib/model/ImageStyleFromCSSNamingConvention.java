/*
 * Holds an image style's raw width and height, each with a dimension type, and turns them into
 * pixel values on request. getWidth and getHeight scale percent types against the portrait display
 * size from the ReaderLibApplicationBase singleton, while getOppositeWidth and getOppositeHeight
 * scale against its getSizeOpposite size. Any other type, including null, returns the raw value
 * unchanged. The setters only store values, so the types should be set before the getters are
 * read.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.application.ReaderLibApplicationBase;

// Image style derived from a CSS class name: raw width/height values plus how each should be interpreted.
public class ImageStyleFromCSSNamingConvention {

	private ImageDimensionType widthType;
	private ImageDimensionType heightType;
	/**
	 * Defaults to 0, so an unset dimension resolves to 0 pixels whatever its type.
	 */
	private Integer rawWidth = 0;
	private Integer rawHeight = 0;
	private boolean isDownloadStyle;
	private String className;	
	public Integer backgroundColor;

	private Integer getMetricForDimmensionType(Integer value, ImageDimensionType dimmensionType) {
		Integer returnValue;
		if (dimmensionType == ImageDimensionType.PercentPortraitScreenHeight) {
			// Percent of the portrait height: with height 1920 and raw 25, (1920*25)/100.0f gives
			// 480; the int cast drops any fraction, so 333*33 gives 109.89 and becomes 109.
			returnValue = (int)((ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().height * value)/100.0f);
		}
		else if (dimmensionType == ImageDimensionType.PercentPortraitScreenWidth) {
			returnValue = (int)((ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().width * value)/100.0f);
		}
		else {
			returnValue = value;
		}
		return returnValue;
	}
	
	
	// This function calculates the actual pixel value for a percent dimension, based on the opposite size
	private Integer getMetricForOppositeDimensionType(Integer value, ImageDimensionType dimmensionType) {
		Integer returnValue;
		// Same as getMetricForDimmensionType except that the reference size comes from
		// getSizeOpposite instead of the portrait display size.
		Size currentSize = ReaderLibApplicationBase.getInstance().getSizeOpposite();
		if (dimmensionType == ImageDimensionType.PercentPortraitScreenHeight) {
			returnValue = (int)((currentSize.height * value)/100.0f);
		}
		else if (dimmensionType == ImageDimensionType.PercentPortraitScreenWidth) {
			returnValue = (int)((currentSize.width * value)/100.0f);
		}
		else {
			returnValue = value;
		}
		return returnValue;
	}

	public String getClassName() {
		return className;
	}

	public Integer getHeight() {
		return getMetricForDimmensionType(rawHeight, heightType);
	}
	
	public Integer getOppositeHeight() {
		return getMetricForOppositeDimensionType(rawHeight, heightType);
	}
	
	public Integer getOppositeWidth() {
		return getMetricForOppositeDimensionType(rawWidth, widthType);
	}
	
	public Integer getWidth() {
		return getMetricForDimmensionType(rawWidth, widthType);
	}

	public boolean isDownloadStyle() {
		return isDownloadStyle;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setHeightType(ImageDimensionType heightType) {
		this.heightType = heightType;
	}

	public void setIsDownloadStyle(boolean isDownloadStyle) {
		this.isDownloadStyle = isDownloadStyle;
	}

	public void setRawHeight(Integer rawHeight) {
		this.rawHeight = rawHeight;
	}

	public void setRawWidth(Integer rawWidth) {
		this.rawWidth = rawWidth;
	}

	public void setWidthType(ImageDimensionType widthType) {
		this.widthType = widthType;
	}
}
