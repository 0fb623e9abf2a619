package com.bramelin.reader.lib.helper;

import android.content.res.Resources;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ImageStyleFromCSSNamingConvention;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.repository.CSSNameResolver;

/**
 * Tile sizes (px) for list-template images. A CSS class that names a size (CSSNameResolver naming
 * convention) wins; otherwise the element size the template reports (CSS px) is scaled by the density.
 * The default tile is the portrait screen width with free height; CacheIssueManager pre-caches that size.
 */
public class ListTemplateHelper {

	public static Size tileSizeWithClass(int width, int height, String cssClass) {
		ImageStyleFromCSSNamingConvention style = CSSNameResolver.resolveStyleFromCSSClassNamed(cssClass);
		if (style != null && style.getWidth() != null && style.getHeight() != null && (style.getWidth() > 0 || style.getHeight() > 0)) {
			return new Size(style.getWidth(), style.getHeight());
		}
		float density = Resources.getSystem().getDisplayMetrics().density;
		if (density <= 0) density = 1;
		return new Size(width * density, height * density);
	}

	public static Size tileDefaultSize() {
		Size screen = ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait();
		return new Size(Math.min(screen.width, screen.height), 0);
	}
}
