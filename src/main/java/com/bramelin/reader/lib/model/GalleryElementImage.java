/*
 * Gallery element whose content item is returned as a ContentImageTile.
 */
package com.bramelin.reader.lib.model;

public class GalleryElementImage extends GalleryElement {

	public ContentImageTile getContentItem() {
		return (ContentImageTile) this.mContentItem;
	}

	public void setContentItem(ContentImageTile contentItem) {
		this.mContentItem = contentItem;
	}
}
