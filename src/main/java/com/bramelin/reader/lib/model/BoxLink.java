package com.bramelin.reader.lib.model;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Tappable region of a print page (image page or PDF page) linking to a content item.
 * contentType holds the ContentType code of the target; read it through getBoxContentType.
 */
public class BoxLink implements Comparable<BoxLink> {

	public String url;
	public int contentType;
	/** Region in page pixels (left, top, right, bottom). */
	public Rect rect;
	/** 1 = the icon stays visible. */
	public int visibility;
	/** 1 = audio or video starts on its own. */
	public int autoplay;
	public boolean isLeftPage;

	private RectF deviceRect;
	private boolean autoplayExecuted = false;

	public ContentType getBoxContentType() {
		return ContentType.get(contentType);
	}

	/**
	 * Boxes acted on by a single tap: page jumps, links, telephone, e-mail, audio and video.
	 */
	public static boolean IsSingleTapBoxType(ContentType t) {
		return t == ContentType.printPage || t == ContentType.externalUrl || t == ContentType.externalTel
				|| t == ContentType.externalEmail || t == ContentType.externalAudio || t == ContentType.externalVideo;
	}

	/**
	 * Boxes opened by a double tap: articles and gallery images.
	 */
	public static boolean IsDoubleTapBoxType(ContentType t) {
		return t == ContentType.article || t == ContentType.image;
	}

	public RectF getDeviceRect() { return deviceRect; }
	public void setDeviceRect(RectF deviceRect) { this.deviceRect = deviceRect; }

	public boolean getAutoplayExecuted() { return autoplayExecuted; }
	public void setAutoplayExecuted(boolean autoplayExecuted) { this.autoplayExecuted = autoplayExecuted; }

	private long area() {
		return rect == null ? 0 : (long) Math.abs(rect.width()) * Math.abs(rect.height());
	}

	/**
	 * The larger box is greater; of two equal ones the box nearer the top (then the left) of the
	 * page is greater, so the most prominent box wins where one box per kind is picked.
	 */
	@Override
	public int compareTo(BoxLink o) {
		if (o == null) return 1;
		int c = Long.compare(area(), o.area());
		if (c != 0 || rect == null || o.rect == null) return c;
		c = Integer.compare(o.rect.top, rect.top);
		return c != 0 ? c : Integer.compare(o.rect.left, rect.left);
	}
}
