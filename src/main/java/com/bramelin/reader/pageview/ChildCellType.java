/*
 * Names the kinds of child row a list cell passes to its click handler.
 */
package com.bramelin.reader.pageview;

enum ChildCellType
{
	Article,
	Audio,
	Video,
	Comment
}
