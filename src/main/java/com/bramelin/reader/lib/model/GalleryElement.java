/*
 * Base for gallery entries: a name, a caption and the content item shown; Gallery matches elements
 * by that name and by the content item's URL.
 */
package com.bramelin.reader.lib.model;

public abstract class GalleryElement {

	protected String mName;
	protected String mCaption;
	protected Content mContentItem;

	public String getCaption() {
		return mCaption;
	}

	public Content getContentItem() {
		return mContentItem;
	}

	public String getName() {
		return this.mName;
	}

	public void setCaption(String iCaption) {
		mCaption = iCaption;
	}

	public void setContentItem(Content contentItem) {
		this.mContentItem = contentItem;
	}

	public void setName(String name) {
		this.mName = name;
	}

}
