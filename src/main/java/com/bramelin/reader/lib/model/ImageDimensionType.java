/*
 * Units for an image dimension: points, or a percentage of the portrait screen width or height.
 */
package com.bramelin.reader.lib.model;

public enum ImageDimensionType {
	Points, PercentPortraitScreenWidth, PercentPortraitScreenHeight
}
