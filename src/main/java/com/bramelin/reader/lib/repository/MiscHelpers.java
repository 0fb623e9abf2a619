package com.bramelin.reader.lib.repository;

import android.graphics.Rect;
import android.util.Log;

import com.bramelin.reader.lib.model.Size;

import java.security.MessageDigest;

/**
 * Small static helpers for sizes, rectangles and strings.
 */
public final class MiscHelpers {
	static final String TAG = "MiscHelpers";

	private MiscHelpers() {}

	/**
	 * Largest size with the aspect ratio of content that fits into bounds, e.g. 200x100 into 100x100
	 * gives 100x50. A zero-sized content gives a zero size.
	 */
	public static Size GetAspectFitSize(Size content, Size bounds) {
		if (content == null || bounds == null || content.width <= 0 || content.height <= 0) return Size.zeroSize();
		double scale = Math.min((double) bounds.width / content.width, (double) bounds.height / content.height);
		return new Size(content.width * scale, content.height * scale);
	}

	/**
	 * Intersection of the two rectangles, or an empty Rect when they do not meet.
	 */
	public static Rect getRectIntersection(Rect a, Rect b) {
		Rect result = new Rect();
		if (a != null && b != null && result.setIntersect(a, b)) return result;
		return new Rect();
	}

	/**
	 * Lowercase 32-character hex MD5 of the UTF-8 bytes; "" for null.
	 */
	public static String md5(String s) {
		if (s == null) s = "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error md5: " + e.getMessage());
			return String.valueOf(s.hashCode());
		}
	}

	/**
	 * Replaces the rupee sign (U+20B9), which older fonts cannot show, with "Rs."; null gives "".
	 */
	public static String replaceRupeeSign(String s) {
		if (s == null) return "";
		return s.replace("\u20B9", "Rs.");
	}
}
