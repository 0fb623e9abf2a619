package com.bramelin.reader.lib.repository;

import android.content.Context;

import com.bramelin.reader.lib.model.FontSize;

/**
 * Picks the article stylesheet asset for a font size.
 */
public class ContentManager {

	/**
	 * Asset path of the article CSS; a null size counts as medium.
	 */
	public static String getCSSReference(Context context, FontSize fontSize) {
		if (fontSize == FontSize.FontSizeSmall) return "css/article_small.css";
		if (fontSize == FontSize.FontSizeLarge) return "css/article_large.css";
		return "css/article_medium.css";
	}
}
