package com.bramelin.reader.lib.repository;

import android.util.Log;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

import java.util.HashSet;

/**
 * Loads, one after the other, every feed that encloses a content item up to the root feed, so that
 * contentPath() can name the whole chain. When the chain is loaded the target's onContentLoaded gets the
 * content itself; a failed feed gives onDownloadError with the content. A new call drops the pending one.
 */
public class ContentsOnTheWayToRootLoader implements IDownloadedContentLoader {
	static final String TAG = "ContentsOnTheWayToRootLoader";

	private Content content;
	private IDownloadedContentLoader target;
	private ContentFeed pendingFeed;
	private final HashSet<IContent> visited = new HashSet<IContent>();

	public void loadEnclosingContentsUpToRootForDisplayContent(Content content, IDownloadedContentLoader target) {
		synchronized (this) {
			if (pendingFeed != null) pendingFeed.cancelNotification(this);
			pendingFeed = null;
			visited.clear();
			this.content = content;
			this.target = target;
		}
		if (content == null) return;
		loadNext(content);
	}

	/**
	 * Walks up from the given item; stops to wait at the first feed that needs loading.
	 */
	private void loadNext(IContent from) {
		IContent current = from;
		while (true) {
			ContentFeed feed;
			boolean waitForFeed = false;
			synchronized (this) {
				if (current == null || visited.contains(current) || current.getContentType() == ContentType.rootfeed) break;
				visited.add(current);
				feed = (ContentFeed) current.getEnclosingSectionFeed();
				if (feed == null) break;
				if (feed.needsDownload() || feed.needsParsing) {
					pendingFeed = feed;
					waitForFeed = true;
				}
			}
			if (waitForFeed) {
				feed.startLoadingWithDisplayTarget(this, false, 5);
				return;
			}
			current = feed;
		}
		finish();
	}

	private void finish() {
		IDownloadedContentLoader t;
		Content c;
		synchronized (this) {
			t = target;
			c = content;
			target = null;
			pendingFeed = null;
		}
		if (t != null) t.onContentLoaded(c);
	}

	@Override
	public void onContentLoaded(IContent iContent) {
		synchronized (this) {
			if (iContent == null || iContent != pendingFeed) return;
			pendingFeed = null;
		}
		loadNext(iContent);
	}

	@Override
	public void onDownloadError(IContent iContent, Exception x) {
		IDownloadedContentLoader t;
		Content c;
		synchronized (this) {
			if (iContent != pendingFeed) return;
			Log.e(TAG, "Error loading " + iContent.getUrl() + ": " + (x == null ? "" : x.getMessage()));
			t = target;
			c = content;
			target = null;
			pendingFeed = null;
		}
		if (t != null) t.onDownloadError(c, x);
	}
}
