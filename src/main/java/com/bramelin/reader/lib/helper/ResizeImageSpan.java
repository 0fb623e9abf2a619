package com.bramelin.reader.lib.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan that shows a drawable resource scaled so its larger side is size px (aspect kept).
 */
public class ResizeImageSpan extends ImageSpan {

	private final Drawable drawable;

	public ResizeImageSpan(Context context, int resourceId, int size) {
		super(context, resourceId);
		drawable = context.getResources().getDrawable(resourceId);
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			w = size;
			h = size;
		} else if (w >= h) {
			h = Math.max(1, size * h / w);
			w = size;
		} else {
			w = Math.max(1, size * w / h);
			h = size;
		}
		drawable.setBounds(0, 0, w, h);
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}
}
