package com.bramelin.reader.lib.helper;

import java.util.regex.Pattern;

/**
 * Accepts the colours Color.parseColor takes in hex form: #RRGGBB and #AARRGGBB.
 */
public class HexColorValidator {

	private static final Pattern HEX_COLOR = Pattern.compile("^#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$");

	public boolean validate(String color) {
		return color != null && HEX_COLOR.matcher(color).matches();
	}
}
