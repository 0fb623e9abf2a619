/*
 * Turns an underscore-separated CSS class name into an image style by matching the prefix of each
 * lowercased part to set width, height, a download flag or a background color. For example,
 * ".ce_bff0000_w50w_h30pt" yields color #ff0000, a width of 50 as a percent of portrait screen
 * width, and a height of 30 in points. The ".ce" part matches no prefix and is ignored.
 */
package com.bramelin.reader.lib.repository;

import android.graphics.Color;
import android.util.Log;

import com.bramelin.reader.lib.model.ImageDimensionType;
import com.bramelin.reader.lib.model.ImageStyleFromCSSNamingConvention;

public class CSSNameResolver {
	static final String TAG = "CSSNameResolver";
	
	
	/**
	 * Drops the leading "b" and prefixes "#", so "bff0000" becomes "#ff0000". A bare "b" gives
	 * just "#", parseColor throws, and the caller catches it.
	 */
	private static Integer resolveBackgroundColorFromCSSFileNamePart(String cssFileNamePart) {
		return Color.parseColor("#" + cssFileNamePart.substring(1));
	}
	
	private static Integer resolveDimensionMetricFromCSSFileNamePart(
			String cssFileNamePart) {

		int number = 0;
		// Only the digits are kept, so "dw12.5w" gives 125. A part with no digits leaves an empty
		// string, the parse fails, and 0 is returned.
		try {
			// Regex that replaces all non numeric values
			number = Integer.parseInt(cssFileNamePart.replaceAll("[\\D]", ""));
		} catch (NumberFormatException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return number;
	}

	private static ImageDimensionType resolveDimensionTypeFromCSSFileNamePart(
			String cssFileNamePart) {

		// The suffix alone decides the unit, with "pt" checked first, so "w10h" is a height
		// percentage. Any other ending falls back to points.
		if (cssFileNamePart.endsWith("pt"))
			return ImageDimensionType.Points;

		if (cssFileNamePart.endsWith("w"))
			return ImageDimensionType.PercentPortraitScreenWidth;

		if (cssFileNamePart.endsWith("h"))
			return ImageDimensionType.PercentPortraitScreenHeight;

		return ImageDimensionType.Points;
	}


	/**
	 * @param cssClassName
	 *            Format: .ce_"_b" hex value "_" (width) "w" "h" (height) "dw" "dh" [if 'download image', append (d) to
	 *            the width and height grouping]
	 **/

	public static ImageStyleFromCSSNamingConvention resolveStyleFromCSSClassNamed(String cssClassName) {

		if (cssClassName == null || !(cssClassName.trim().length() > 0))
			return null;

		String variablesFromClassName[] = cssClassName.toLowerCase().split("_");

		// A name made only of underscores splits into an empty array and returns null.
		if (variablesFromClassName.length > 0) {

			ImageStyleFromCSSNamingConvention requestedImage = new ImageStyleFromCSSNamingConvention();

			requestedImage.setClassName(cssClassName);

			for (int i = 0; i < variablesFromClassName.length; i++) {

				String cssFileNamePart = variablesFromClassName[i];

				try {
	
					// Resolve per css naming convention
					if (cssFileNamePart.startsWith("w")) {
						requestedImage.setWidthType(resolveDimensionTypeFromCSSFileNamePart(cssFileNamePart));
						requestedImage.setRawWidth(resolveDimensionMetricFromCSSFileNamePart(cssFileNamePart));
					} else if (cssFileNamePart.startsWith("h")) {
						requestedImage.setHeightType(resolveDimensionTypeFromCSSFileNamePart(cssFileNamePart));
						requestedImage.setRawHeight(resolveDimensionMetricFromCSSFileNamePart(cssFileNamePart));
					} else if (cssFileNamePart.startsWith("dw")) {
						requestedImage.setWidthType(resolveDimensionTypeFromCSSFileNamePart(cssFileNamePart));
						requestedImage.setRawWidth(resolveDimensionMetricFromCSSFileNamePart(cssFileNamePart));
						requestedImage.setIsDownloadStyle(true);
					} else if (cssFileNamePart.startsWith("dh")) {
						requestedImage.setHeightType(resolveDimensionTypeFromCSSFileNamePart(cssFileNamePart));
						requestedImage.setRawHeight(resolveDimensionMetricFromCSSFileNamePart(cssFileNamePart));
						requestedImage.setIsDownloadStyle(true);			
					} else if (cssFileNamePart.startsWith("b")) {
						requestedImage.backgroundColor = resolveBackgroundColorFromCSSFileNamePart((cssFileNamePart));
					}
				} catch (Exception e) {
					// A failure on one part is logged, and the remaining parts are still applied.
					Log.d(TAG,
							"Error: " + e.getMessage());
				}
			}

			return requestedImage;
		}

		return null;
	}

}
