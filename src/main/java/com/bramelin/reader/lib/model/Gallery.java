/*
 * Holds an ordered list of gallery elements and finds them by content URL, by id substring or by
 * name. Elements whose name starts with "thumb_" are treated as thumbnails: they can be filtered
 * out of a lookup, and a thumbnail found by id maps to its full-size element by removing that
 * prefix from its name. The thumbnail-free list is built on its first request and kept afterwards.
 */
package com.bramelin.reader.lib.model;

import java.util.ArrayList;

public class Gallery {

	private ArrayList<GalleryElement> mItems = new ArrayList<GalleryElement>();
	private ArrayList<GalleryElement> galleryElementsWithoutThumbs = null;

	public void clear() {
		this.mItems.clear();
	}

	/**
	 * Matches when the content item's URL contains the id anywhere, so if several URLs contain it
	 * the first in list order wins; elements with no content item are skipped.
	 */
	public GalleryElement galleryElementWithId(String elementId) {

		for (GalleryElement element : mItems) {
			if (element.mContentItem != null && element.mContentItem.getUrl().contains(elementId)) {
				return element;
			}
		}

		return null;
	}

	public boolean galleryElementWithIdIsThumb(String elementId) {

		if (elementId != null) {
			GalleryElement galleryElement = galleryElementWithId(elementId);
			if (galleryElement != null) {
				return (galleryElement.getName().startsWith("thumb_"));
			}
		}
		return false;
	}

	public GalleryElement galleryElementWithName(String name) {

		for (GalleryElement element : mItems) {
			if (element.getName() != null && element.getName().equalsIgnoreCase(name)) {
				return element;
			}
		}

		return null;
	}

	/**
	 * Prefix match on the content item's URL, unlike the substring match in galleryElementWithId.
	 */
	public GalleryElement getElementWithContentUrl(String contentUri) {

		return getElementWithContentUrl(contentUri, false);

	}

	public GalleryElement getElementWithContentUrl(String contentUri, boolean withoutThumbs) {

		ArrayList<GalleryElement> galleryElements = mItems;

		if (withoutThumbs) {
			galleryElements = getGalleryElementsWithoutThumbs();
		}

		for (GalleryElement element : galleryElements) {
			if (element.mContentItem != null && element.mContentItem.getUrl().startsWith(contentUri)) {
				return element;
			}
		}

		return null;
	}

	public ArrayList<GalleryElement> getGalleryElementsWithoutThumbs() {
		prepareGalleryElementsWithoutThumbsIfNeeded();
		return this.galleryElementsWithoutThumbs;
	}

	public ArrayList<GalleryElement> getItems() {
		return this.mItems;
	}

	public String imageNameForPageIndex(Integer index) {
		return "Image " + index;
	}

	/**
	 * The index comes from indexOf on the full list, so an unmatched URL yields "Image -1".
	 */
	public String imageNameForURL(String iURL) {
		GalleryElement galleryElement = getElementWithContentUrl(iURL);
		return imageNameForPageIndex(this.getItems().indexOf(galleryElement));

	}

	public boolean isEmpty() {
		return this.mItems.isEmpty();
	}

	/**
	 * Finds the thumbnail by id, removes every "thumb_" from its name, so "thumb_cover" becomes
	 * "cover", and looks that name up ignoring case.
	 */
	public GalleryElement matchingGalleryElementForThumbId(String thumbId) {
		return galleryElementWithName(galleryElementWithId(thumbId).getName().replaceAll("thumb_", ""));
	}

	/**
	 * Built only while the field is null, so the list reflects mItems as they were at the first
	 * call.
	 */
	public void prepareGalleryElementsWithoutThumbsIfNeeded() {
		if (galleryElementsWithoutThumbs == null) {
			galleryElementsWithoutThumbs = new ArrayList<GalleryElement>();

			for (GalleryElement ge : getItems()) {
				if (!ge.getName().startsWith("thumb_")) {
					galleryElementsWithoutThumbs.add(ge);
				}
			}
		}
	}

}
