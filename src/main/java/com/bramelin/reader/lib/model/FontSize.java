/*
 * Lists the three font sizes a content item can report through IContent.getFontSize.
 */
package com.bramelin.reader.lib.model;

public enum FontSize {
	FontSizeSmall, FontSizeMedium, FontSizeLarge
}
