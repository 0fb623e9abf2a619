/*
 * Finds the content just after and just before a given item in a tree of feeds and articles and
 * reports each through AdjacentContentListener. When a feed must be loaded first, it starts
 * loading with itself as target and continues in onContentLoaded, which matches the loaded section
 * by reference against pending fields. findAdjacent searches next first and starts the previous
 * search only once a next item is found. Only one set of pending fields exists, so one search runs
 * at a time and overlapping calls overwrite each other.
 */
package com.bramelin.reader.lib.helper;

import android.util.Log;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class AdjacentContentFinder implements IDownloadedContentLoader {
	static final String TAG = "AdjacentContentFinder";
	
	/**
	 * Off by default; error logs are written regardless.
	 */
	private boolean mDebugLogs = false;
	
    public interface AdjacentContentListener {
    	public void nextContentFound(Content next);
    	public void previousContentFound(Content previous);
    }
    
    private ContentFeed containingFeedLookingForNext;
    private ContentFeed containingFeedLookingForPrevious;
    
    private Content contentLookingForNext;
    private Content contentLookingForLastChild;
    private Content current;
    
    /**
     * Set by findAdjacent and cleared the first time a next item is reported, so previous is
     * searched once.
     */
    private boolean mPreviousAlsoMissing = false;
    
    private AdjacentContentListener listener;
    
    private Content next;
    
    public AdjacentContentFinder (AdjacentContentListener listener) {
    	this.listener = listener;
    }
    
	@Override
	public void onDownloadError(IContent section, Exception e) {
		// Only logs; the listener is not told, so a search waiting on this section stops here.
		if(e != null)
			Log.e(TAG, "onDownloadError type = " + section.getContentType() + ", title = " + section.getTitle() + " error:" + e.getMessage());
	}

	@Override
	public void onContentLoaded(IContent section) {
		if(mDebugLogs)
			Log.d(TAG, "onContentLoaded type = " + section.getContentType() + ", title = " + section.getTitle());
		
		// Next is checked before previous, so if one section were pending for both, only the next
		// step runs.
		if(section == containingFeedLookingForNext) {
			next = containingFeedLookingForNext.getNextToContent(contentLookingForNext);
			checkNext();
		} else if (section == contentLookingForLastChild) {
			checkLastAlreadyDownloaded();
		} else if (section == containingFeedLookingForPrevious) {
			checkIfPreviousIsFeed();
		}
	}
	
	public void findAdjacent(Content c) {
		if(mDebugLogs)
			Log.d(TAG, "findAdjacent type = " + c.getContentType() + ", title = " + c.getTitle());
		
		mPreviousAlsoMissing = true;
		findNext(c);
	}
	
	public void findNext(Content c) {
		if(mDebugLogs)
			Log.d(TAG, "findNext type = " + c.getContentType() + ", title = " + c.getTitle());
		
		current = c;
		// Exact class checks, so subclasses of these feeds take the else branch; for a feed the
		// next item is its first child, found without loading.
		if(current.getClass() == ContentFeed.class || current.getClass() == ContentTagFeed.class ||
				current.getClass() == ContentMyTagFeed.class) {
			next = current.getFirstChild();
			checkNext();
		} else {
			// For any other content, the enclosing feed is loaded and onContentLoaded takes the
			// item after this one.
			containingFeedLookingForNext = current.getEnclosingSectionFeed();
			contentLookingForNext = current;
			this.containingFeedLookingForNext.startLoadingWithDisplayTarget(this, false, 0);
		}
	}
	
	public void findPrevious(Content c) {
		if(mDebugLogs)
			Log.d(TAG, "findPrevious type = " + c.getContentType() + ", title = " + c.getTitle());
		
		current = c;
		// An issue's previous item is searched from its last child downward.
		if(current.getContentType() == ContentType.issue) {
			contentLookingForLastChild = current.getLastChild();
			checkLast();
			
		} else {
			containingFeedLookingForPrevious = current.getEnclosingSectionFeed();
			containingFeedLookingForPrevious.startLoadingWithDisplayTarget(this, false, 0);
		}
	}
	
	private void checkIfPreviousIsFeed() {
		if(mDebugLogs) {
			Log.d(TAG, "checkIfPreviousIsFeed type = " + containingFeedLookingForPrevious.getContentType() + ", title = " + containingFeedLookingForPrevious.getTitle());
			Log.d(TAG, "checkIfPreviousIsFeed type = " + current.getContentType() + ", title = " + current.getTitle());
		}
		
		int currentIndex = containingFeedLookingForPrevious.indexOf(current);
		
		// Search stops with an error log if current is not found among the feed's children.
		if(currentIndex == -1) {
			Log.e(TAG, "checkIfPreviousIsFeed current is not child of containingFeedLookingForPrevious!");
			return;
		}
		
		// The first child's previous item is the enclosing feed itself.
		if(currentIndex == 0) {
			if(mDebugLogs)
				Log.d(TAG, "PREV type = " + containingFeedLookingForPrevious.getContentType() + ", title = " + containingFeedLookingForPrevious.getTitle());
			listener.previousContentFound(containingFeedLookingForPrevious);
		} else {
			// Otherwise the sibling before current is descended to its deepest last article.
			contentLookingForLastChild = containingFeedLookingForPrevious.getPrevToContent(current);
			checkLast();
		}
		// Cleared so a later load of this feed does not rerun this step.
		containingFeedLookingForPrevious = null;		
	}
	
	private void checkLast() {
		if(contentLookingForLastChild == null) {
			Log.e(TAG, "checkLast contentLookingForLastChild is null!");
			return;
		}
		
		if(mDebugLogs) {
			Log.d(TAG, "checkLast type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
		}
			
		// Only these exact classes count as leaves; anything else is loaded and descended.
		if(contentLookingForLastChild.getClass() == ContentArticle.class ||
				contentLookingForLastChild.getClass() == ContentArticleIntersitialAdvert.class ||
				contentLookingForLastChild.getClass() == ContentArticleWithTemplate.class ||
				contentLookingForLastChild.getClass() == ContentTagArticle.class ||
				contentLookingForLastChild.getClass() == ContentTagArticleIntersitialAdvert.class) {			
			if(mDebugLogs) {
				Log.d(TAG, "PREV type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
			}
			listener.previousContentFound(contentLookingForLastChild);
			contentLookingForLastChild = null;
		} else {			
			contentLookingForLastChild.startLoadingWithDisplayTarget(this, false, 0);
		}		
	}
	
	private void checkLastAlreadyDownloaded() {
		if(mDebugLogs) {
			Log.d(TAG, "checkLastAlreadyDownloaded type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
		}
		
		if(contentLookingForLastChild.getClass() == ContentArticle.class ||
				contentLookingForLastChild.getClass() == ContentArticleIntersitialAdvert.class ||
				contentLookingForLastChild.getClass() == ContentArticleWithTemplate.class ||
				contentLookingForLastChild.getClass() == ContentTagArticle.class ||
				contentLookingForLastChild.getClass() == ContentTagArticleIntersitialAdvert.class) {			
			if(mDebugLogs) {
				Log.d(TAG, "PREV type = " + contentLookingForLastChild.getContentType() + ", title = " + contentLookingForLastChild.getTitle());
			}
			listener.previousContentFound(contentLookingForLastChild);
			contentLookingForLastChild = null;
		} else {
			// A loaded non-article is replaced by its last child and checked again, repeating
			// until an article is reached, e.g. section, then sub-feed, then its last article.
			contentLookingForLastChild = contentLookingForLastChild.getLastChild();
			checkLast();
		}		
	}
	
	private void checkNext() {
		if(next == null) {
			if(mDebugLogs)
				Log.d(TAG, "checkNext next is null!");
			if(containingFeedLookingForNext != null) {
				contentLookingForNext = containingFeedLookingForNext;
				containingFeedLookingForNext = containingFeedLookingForNext.getEnclosingSectionFeed();
				// With no enclosing feed the top is reached and no next item is reported, so
				// previous is not searched either.
				if(containingFeedLookingForNext != null)
					containingFeedLookingForNext.startLoadingWithDisplayTarget(this, false, 0);
			}
		} else {
			if(mDebugLogs) {
				Log.d(TAG, "checkNext");
				Log.d(TAG, "NEXT type = " + next.getContentType() + ", title = " + next.getTitle());
			}
			listener.nextContentFound(next);
			// Cleared so later load callbacks for this feed are ignored.
			next = null;
			containingFeedLookingForNext = null;
			
			if(mPreviousAlsoMissing) {
				mPreviousAlsoMissing = false;
				findPrevious(current);
			}
		}
	}

}
