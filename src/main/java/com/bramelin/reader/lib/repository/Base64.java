package com.bramelin.reader.lib.repository;

/**
 * String form of Base64 for receipts: standard alphabet, padded, no line breaks.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
