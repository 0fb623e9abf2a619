/*
 * Receives the index and key of the tab the user selected.
 */
package com.bramelin.reader.ui.parts.tabbar;

public interface TabBarListener {
	public void onItemSelected(int itemIndex, String itemKey);
}
