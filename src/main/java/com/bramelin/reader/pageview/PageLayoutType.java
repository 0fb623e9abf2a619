/*
 * Page position values: a single first or last page, the left side or the right side.
 */
package com.bramelin.reader.pageview;

public enum PageLayoutType {

	PageLayoutTypeFirstOrLastSingle,
	PageLayoutTypeLeftSide,
	PageLayoutTypeRightSide
}
