package com.bramelin.reader.lib.helper;

import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.bramelin.reader.application.ArticleDisplay;
import com.bramelin.reader.application.ContentDisplay;
import com.bramelin.reader.application.ContentWebViewBase;
import com.bramelin.reader.application.FeedDisplay;
import com.bramelin.reader.application.R;

import java.util.ArrayList;

/**
 * Reusable page displays of the article swiper. A display is free while it is not attached (release()
 * detaches it); obtain* reuses a free one of the kind or creates one, and attaches it at the page slot.
 */
public class ContentDisplayPool {
	static final String TAG = "ContentDisplayPool";

	private final ContentWebViewBase activity;
	private final FrameLayout root;
	private DisplayMetrics metrics;
	private final ArrayList<FeedDisplay> feedDisplays = new ArrayList<FeedDisplay>();
	private final ArrayList<ArticleDisplay> articleDisplays = new ArrayList<ArticleDisplay>();

	public ContentDisplayPool(ContentWebViewBase activity, FrameLayout root, DisplayMetrics metrics) {
		this.activity = activity;
		this.root = root;
		this.metrics = metrics;
	}

	public FeedDisplay obtainFeedDisplay(int page) {
		FeedDisplay display = detached(feedDisplays);
		if (display == null) {
			display = new FeedDisplay(activity, root, R.layout.feed_display);
			feedDisplays.add(display);
		}
		display.attach(page, metrics);
		return display;
	}

	/**
	 * @param isFromBack true for the page left of the current one: a paginated article opens at its end
	 */
	public ArticleDisplay obtainArticleDisplay(int page, boolean isFromBack) {
		ArticleDisplay display = detached(articleDisplays);
		if (display == null) {
			display = new ArticleDisplay(activity, root, R.layout.article_display);
			articleDisplays.add(display);
		}
		display.attach(page, metrics, isFromBack);
		return display;
	}

	/** A display of the pool that is free for another page, or null. */
	private static <T extends ContentDisplay> T detached(ArrayList<T> displays) {
		for (T d : displays) if (!d.isAttached()) return d;
		return null;
	}

	private ArrayList<ContentDisplay> attached() {
		ArrayList<ContentDisplay> list = new ArrayList<ContentDisplay>();
		for (ContentDisplay d : feedDisplays) if (d.isAttached()) list.add(d);
		for (ContentDisplay d : articleDisplays) if (d.isAttached()) list.add(d);
		return list;
	}

	public void releaseAll() {
		for (ContentDisplay d : attached()) d.release();
	}

	public void pause() {
		for (ContentDisplay d : attached()) d.onPause();
	}

	public void resume() {
		for (ContentDisplay d : attached()) d.onResume();
	}

	/**
	 * Before a font change: the article displays keep their reading position.
	 */
	public void configChange() {
		for (ArticleDisplay d : articleDisplays) if (d.isAttached()) d.configChanged();
	}

	public void configChanged(DisplayMetrics metrics) {
		if (metrics != null) this.metrics = metrics;
		for (ContentDisplay d : attached()) d.rotate(this.metrics);
	}

	public void loadUrlToActiveFeeds(String js) {
		for (FeedDisplay d : feedDisplays) {
			if (!d.isAttached()) continue;
			try {
				d.loadUrl(js);
			} catch (NullPointerException e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}
		}
	}

	public void showBars() {
		for (ArticleDisplay d : articleDisplays) if (d.isAttached()) d.showBars();
	}

	public void updateFontSize() {
		for (ArticleDisplay d : articleDisplays) if (d.isAttached()) d.updateFontSize();
	}
}
