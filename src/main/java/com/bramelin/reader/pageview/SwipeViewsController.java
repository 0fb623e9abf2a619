package com.bramelin.reader.pageview;

import java.util.ArrayList;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;

public class SwipeViewsController {

	/**
	 * Null means no target is known yet, which makes the switch methods reopen the view and keep
	 * searching.
	 */
	public IContent prevContent, nextContent;
	private ReaderActivityBase activityBase;
	
	public GestureDetector mGestureDetector;
	

	/**
	 * This lookup state is cleared once a target is found. A non-null feed marks a load that
	 * checkContent is waiting for.
	 */
	public ContentFeed containingFeedLookingForPrevious, containingFeedLookingForNext, feedLookingForPrevious, feedLookingForNext;
	public IContent currentObjectLookingForPrevious, currentObjectLookingForNext;

	
	
	/***************************
	 * * SWIPE FEATURE BEGIN * *
	 ************************ */
	

	/**	Implements OnGestureListener and registers as a listener for swipe/fling gesture */
	private class SideSwipeGestureDetectorListener implements GestureDetector.OnGestureListener
	{
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			// The fling counts only when it moves more than 20 px sideways and less than 50 px
			// vertically. For example, dx 30 with dy 40 switches, while dx 30 with dy 60 does not.
			if( Math.abs(e1.getX() - e2.getX()) > 20 && Math.abs(e1.getY() - e2.getY()) < 50 )
			{
				Intent intent = new Intent();
				// A finger moving to the right goes back, and one moving to the left goes forward.
				if( e1.getX() < e2.getX() )			//this is back swipe
					return switchToPrevContent();
					
				else								// this is forward swipe
					return switchToNextContent();
			}
			
			return false;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

	}


	
	
	
/******** *
* * end * *
* ***** */
	
	public SwipeViewsController(ReaderActivityBase actBase)
	{
		activityBase = actBase;
		mGestureDetector = new GestureDetector(activityBase, new SideSwipeGestureDetectorListener());
	}
	
	
	public boolean checkContent(IContent currentObject)
	{
		boolean foundContainer = false;
		
		if(currentObject == feedLookingForNext)
		{
			foundContainer = true;
			
			// indexOf gives -1 when the current object is not in the available list. With an empty
			// list, -1 equals size-1, so it is treated as the last element. With a non-empty list
			// the else branch takes element 0 as next.
			int indexOfContentObject = feedLookingForNext.getAtomArray_AvailableOnly().indexOf(currentObjectLookingForNext);
			if(indexOfContentObject == feedLookingForNext.getAtomArray_AvailableOnly().size()-1)
			{
				// An issue is the top of the forward climb, so the issue itself becomes the next
				// target. Any other feed is climbed: it becomes the current object and its
				// enclosing feed is loaded, to be matched here again.
				if(feedLookingForNext.getContentType() == ContentType.issue)
				{
					if(activityBase.readerLibApplication.switchActivity == 1)
					{
						activityBase.readerLibApplication.currentSelectedArticle = null;
						activityBase.readerLibApplication.currentSelectedFeed = feedLookingForNext;
						
						return false;					//reached from first to last article and subfeed => switching to articleListClass
					}
					nextContent = feedLookingForNext;	//reached last article and subfeed => nextContent defined
					feedLookingForNext = null;
				}
				else									//the eclosing feed exists, we have to load it
				{
					currentObjectLookingForNext = feedLookingForNext;
					feedLookingForNext = feedLookingForNext.getEnclosingSectionFeed();
					
					feedLookingForNext.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3);
				}
			}
			else										//take the next content object
			{
				// switchActivity 1 is set by switchToNextContent when no next content was known.
				// The found target is written straight into the selection, and nextContent is left
				// null.
				if(activityBase.readerLibApplication.switchActivity == 1)
				{
					nextContent = feedLookingForNext.getAtomArray_AvailableOnly().get(indexOfContentObject + 1);	
					
					if(nextContent.getContentType() == ContentType.feed)
					{
						activityBase.readerLibApplication.currentSelectedArticle = null;
						activityBase.readerLibApplication.currentSelectedFeed = nextContent;
					}
					else
					{
						activityBase.readerLibApplication.currentSelectedArticle = (ContentArticle) nextContent;
					}
					nextContent = null;
					
					return false;
				}
				else
				{
					nextContent = feedLookingForNext.getAtomArray_AvailableOnly().get(indexOfContentObject + 1);
					feedLookingForNext = null;
				}
			}
		}										//currentObject == feedLookingForNext
		
		// There is no return above on the non-switching paths, so when the same feed is awaited in
		// both directions the previous lookup below also runs on this call.
		if(currentObject == feedLookingForPrevious)				//we have just finished loading feedLookingForPrevious
		{		
			foundContainer = true;
			
			int indexOfContentObject = feedLookingForPrevious.getAtomArray_AvailableOnly().indexOf(currentObjectLookingForPrevious);
			// A current object missing from the list gives -1 here. It becomes -2 below, fails the
			// range check and falls through to clear the lookup with no prevContent.
			if(indexOfContentObject == 0)							//we are on the first element of feedLookingForPrevious
			{
				// switchActivity -1 comes from a back swipe made before prevContent was known. The
				// found feed becomes the selection instead of being kept as prevContent.
				if(activityBase.readerLibApplication.switchActivity == -1)
				{
					activityBase.readerLibApplication.currentSelectedArticle = null;
					activityBase.readerLibApplication.currentSelectedFeed = feedLookingForPrevious;
					
					return false;
				}

				prevContent = feedLookingForPrevious;						//we use feedLookingForPrevious as our target
			}
			else													//we haven't browsed till the beginning of feedLookingForPrevious
			{							
				indexOfContentObject -= 1;							//try the next previous element in feedLookingForPrevious
				if(feedLookingForPrevious.getAtomArray_AvailableOnly().size() > indexOfContentObject && indexOfContentObject >= 0 )
				{
					IContent prevOne = feedLookingForPrevious.getAtomArray_AvailableOnly().get(indexOfContentObject);
					
					if(prevOne.getContentType() == ContentType.article || prevOne.getContentType() == ContentType.interstitialAdvert)
					{
						if(activityBase.readerLibApplication.switchActivity == -1)
						{
							activityBase.readerLibApplication.currentSelectedArticle = (ContentArticle) prevOne;
							return false;
						}
						
						prevContent = prevOne;
					}
					else											//the previous element is not an article but a feed
					{
						// The predecessor is a feed, so load it and take its last element when it
						// arrives. Returning here keeps feedLookingForPrevious set, because the
						// clearing below is skipped.
						containingFeedLookingForPrevious = (ContentFeed) prevOne;
						containingFeedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3); 
						return true;
					}
				}
			}
	
			feedLookingForPrevious = null;
			containingFeedLookingForPrevious = null;
			return true;
		} 															// end if( currentObject == feedLookingForPrevious )
		
		
		if(currentObject == containingFeedLookingForPrevious)			//we have just loaded a feed that is preceding to feedLookingForPrevious
		{
			foundContainer = true;
			
			//we behave here almost like in find previous content for the case that we are on the first element of feedLookingForPrevious
			if(containingFeedLookingForPrevious.getAtomArray_AvailableOnly().size() == 0)//different switchActivity builds to not break swipe functionality to preceeding feeds, even if they have no elements!
			{
				if(activityBase.readerLibApplication.switchActivity == -1)
				{
					activityBase.readerLibApplication.currentSelectedArticle = null;
					activityBase.readerLibApplication.currentSelectedFeed = containingFeedLookingForPrevious;
					
					return false;
				}
				
				prevContent = containingFeedLookingForPrevious;
				feedLookingForPrevious = null;
				containingFeedLookingForPrevious = null;
				return true;
			}
			
			// Going backwards into a preceding feed means its last available element is the one
			// just before.
			IContent prevOne = containingFeedLookingForPrevious.getAtomArray_AvailableOnly().get(containingFeedLookingForPrevious.getAtomArray_AvailableOnly().size()-1);
			
			if(prevOne.getContentType() == ContentType.article || prevOne.getContentType() == ContentType.interstitialAdvert)
			{
				if(activityBase.readerLibApplication.switchActivity == -1)
				{
					activityBase.readerLibApplication.currentSelectedArticle = (ContentArticle) prevOne;
					return false;
				}
				
				prevContent = prevOne;
				
				feedLookingForPrevious = null;
				containingFeedLookingForPrevious = null;
			}
			else
			{
				// The last element is itself a feed, so descend again and repeat this branch when
				// that feed has loaded.
				containingFeedLookingForPrevious = (ContentFeed) prevOne;
				containingFeedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3); 
				return true;
			}
		}
		
		return foundContainer;
	}
	

	/**	starts looking up the previous and the next content of the current selection */
	public void findNextPrevContent()
	{
		loadPrevContent();
		loadNextContent();
	}
	
	/**	if the given content is a feed, take its first available element as next content */
	protected void loadFirstContentFeedElementAsNext(IContent contentObject)
	{
		// Non-feed content is ignored. An empty or null list leaves nextContent unchanged, but the
		// lookup state is cleared either way.
		if(contentObject instanceof ContentFeed)
		{
			ContentFeed contentFeed = (ContentFeed) contentObject;
			//ensure that there is an element within the feed
			if(contentFeed.getAtomArray_AvailableOnly() != null && contentFeed.getAtomArray_AvailableOnly().size() > 0)
			{
				nextContent = contentFeed.getAtomArray_AvailableOnly().get(0);
			}
			
			feedLookingForNext = null;
			containingFeedLookingForNext = null;
		}
	}
	
	public void loadNextContent()
	{				
				//one of this three objects is not nil, but we can't be sure which one, find it out and continue working...
				
			if( activityBase.readerLibApplication.currentSelectedArticle != null && (activityBase.readerLibApplication.currentSelectedArticle.getContentType() == ContentType.article || activityBase.readerLibApplication.currentSelectedArticle.getContentType() == ContentType.interstitialAdvert) )
			{
				//the currently selected object is an article, so we have to look up the next element within its containing feed
				
				currentObjectLookingForNext = activityBase.readerLibApplication.currentSelectedArticle;
				// The next element is found asynchronously: checkContent continues once this feed
				// has loaded.
				feedLookingForNext = ((ContentArticle)currentObjectLookingForNext).getEnclosingSectionFeed();//lets look for next article or feed in containing feed of our article
				
				feedLookingForNext.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3);
			}
			else if( activityBase.readerLibApplication.currentSelectedFeed != null )
			{
				//we have a feed selected, so let's take the first feed or article within
				
				loadFirstContentFeedElementAsNext(activityBase.readerLibApplication.currentSelectedFeed);
			}
			else if( activityBase.readerLibApplication.currentSelectedIssue != null )
			{
				//we have an issue selected, so let's take the first feed or article within
				
				loadFirstContentFeedElementAsNext(activityBase.readerLibApplication.currentSelectedIssue);
				
			}
	}
	
	
	public void loadPrevContent()
	{
		//we have to check if we have to go back an article within selected feed (article list) or an feed within its containing feed
		IContent contentWere = null;
		
		// The early return happens even when only an article is selected.
		if( activityBase.readerLibApplication.currentSelectedFeed == null && activityBase.readerLibApplication.currentSelectedIssue == null )//no feed or issue selected, nothing to look back from
		{
			return;
		}
		else														//find current content's predecessor
		{
			//not nil means article
			if(activityBase.readerLibApplication.currentSelectedArticle != null)
			{
				contentWere = activityBase.readerLibApplication.currentSelectedArticle;
			}
			else if(activityBase.readerLibApplication.currentSelectedFeed != null)//we are in a feed
			{
				contentWere = activityBase.readerLibApplication.currentSelectedFeed;
			}
			else //the preeding thing is an issue
			{
				contentWere = activityBase.readerLibApplication.currentSelectedIssue;
			}
			
			ContentFeed containingFeed = (ContentFeed) contentWere.getEnclosingSectionFeed();
			// With no enclosing feed below the root, the content itself is loaded, and the
			// containing-feed branch of checkContent takes its last element, or the content itself
			// when empty.
			if(containingFeed == null || containingFeed.getContentType() == ContentType.rootfeed )
			{
				feedLookingForPrevious = null;
				containingFeedLookingForPrevious = (ContentFeed) contentWere;
				containingFeedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3);
			}
			else													//0. Article or Issue-Feeds-Feed => Feed (1. Article in this feed)
			{
				//compute the upper bound and take element x-1 if it is possible
				currentObjectLookingForPrevious = contentWere;
				feedLookingForPrevious = containingFeed;
				feedLookingForPrevious.startLoadingWithDisplayTarget((IDownloadedContentLoader) activityBase, false, 3);
			}
		}	
	}
	
	
	
	
	
	
	
	
	
	/************************************ *
	* * SWIPE FEATURE SWITCH CONTENT  * *
	********************************* */
	
	public Boolean switchToNextContent()
	{
		Intent intent = new Intent();
		
		IContent nextSelectedFeed = activityBase.readerLibApplication.currentSelectedFeed;
		ContentArticle nextSelectedArticle = null;
		// The current content is the article if set, else the feed, else the issue.
		IContent currentContent = (activityBase.readerLibApplication.currentSelectedArticle != null) ? activityBase.readerLibApplication.currentSelectedArticle : ((activityBase.readerLibApplication.currentSelectedFeed != null) ? activityBase.readerLibApplication.currentSelectedFeed  : activityBase.readerLibApplication.currentSelectedIssue);
		boolean canSwitch = false;
		
		// Without a known next target, the switch is possible only from the article view. That
		// view is reopened with switchActivity 1 so the lookup continues while the current article
		// stays selected.
		if(nextContent == null)										//we were unable to find the next content -> look for it above and stay on the last page/article
		{
			if(!activityBase.getClass().equals(activityBase.readerLibApplication.getArticleWebViewClass()))
				return false;
			
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
			
			activityBase.readerLibApplication.switchActivity = 1;
			nextSelectedArticle = activityBase.readerLibApplication.currentSelectedArticle;
			canSwitch = true;
		}
		else if (nextContent.getContentType() == ContentType.article || nextContent.getContentType() == ContentType.interstitialAdvert)	//next object is an article, so let's switch to article view
		{
			nextSelectedArticle = (ContentArticle) nextContent;
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
			canSwitch = true;
		}
		else if(activityBase.readerLibApplication.currentSelectedFeed != null && (activityBase.readerLibApplication.currentSelectedFeed.getContentType() == ContentType.feed || activityBase.readerLibApplication.currentSelectedFeed.getContentType() == ContentType.issue) && (nextContent.getContentType() == ContentType.feed || nextContent.getContentType() == ContentType.rootfeed || nextContent.getContentType() == ContentType.issue))//switch from subfeed to subfeed
		{
			nextSelectedFeed = nextContent;
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleListClass());
			canSwitch = true;
		}
		else if(activityBase.readerLibApplication.currentSelectedIssue != null && (nextContent.getContentType() == ContentType.feed || nextContent.getContentType() == ContentType.rootfeed || nextContent.getContentType() == ContentType.issue))//switch from issue to a feed or first feed of next issue
		{
			nextSelectedFeed = nextContent;
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleListClass());
			canSwitch = true;
		}
		
		
		
		if(canSwitch)
		{
			if(currentContent != null && (currentContent.getContentType() == ContentType.article || currentContent.getContentType() == ContentType.interstitialAdvert)) {
				ContentFeed articleFeed = (ContentFeed) currentContent.getEnclosingSectionFeed();
				
				ArrayList<IContent> arrayToExamine = null;
				if(articleFeed != null)
					arrayToExamine = articleFeed.getAtomArray_AvailableOnly();
				
				// Determine if the article is the last available one in its enclosing feed
				if(articleFeed != null && arrayToExamine.contains(currentContent) && arrayToExamine.indexOf(currentContent) == arrayToExamine.size()-1) {
					boolean hasPaidContent = false;
					for (IContent content : articleFeed.getAtomArrayWithPaidOnly()) {
						if (content.isLocked()) {
							hasPaidContent = true;
							break;
						}
					}
					
					// Only do this if some of the content is locked
					if (hasPaidContent) {
						final ContentArticle selectedArticle = nextSelectedArticle;
						final IContent selectedFeed = nextSelectedFeed;
						
						// The selection is applied only when the target is really opened. A cancel
						// leaves it unchanged, and the current activity is not finished here.
						TransitionHelper helper = new TransitionHelper(activityBase, new TransitionTarget(nextContent, intent), true);
						helper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
							public void onWillOpenTarget() {
								activityBase.readerLibApplication.currentSelectedArticle = selectedArticle;
								activityBase.readerLibApplication.currentSelectedFeed = selectedFeed;
							}
							
							public void onWillCancel() {
							}
						});
						activityBase.startUpsellActivity(helper);
						
						return true;
					}
				}
			}
			
			activityBase.readerLibApplication.currentSelectedArticle = nextSelectedArticle;
			activityBase.readerLibApplication.currentSelectedFeed = nextSelectedFeed;
			
			activityBase.startActivity(intent);
			
			activityBase.overridePendingTransition(R.anim.slide_next_enter, R.anim.slide_next_exit);
			// finish() removes this screen from the back stack, so repeated swipes replace screens
			// instead of stacking them.
			activityBase.finish();

			return true;
		}
		else
			return false;
	}
	
	
	
	public Boolean switchToPrevContent()
	{
		Intent intent = new Intent();
		
		boolean canSwitch = false;
		
		// Without a known previous target, the switch is possible only from the article view. That
		// view is reopened with switchActivity -1, so checkContent writes the first predecessor it
		// finds as the selection.
		if(prevContent == null)										//no prevContent found yet, so reopen the article view and keep looking backwards
		{
			if(!activityBase.getClass().equals(activityBase.readerLibApplication.getArticleWebViewClass()))
				return false;
			
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
			activityBase.readerLibApplication.switchActivity = -1;
			canSwitch = true;
		}
		else if (prevContent.getContentType() == ContentType.article || prevContent.getContentType() == ContentType.interstitialAdvert)
		{
			// switchActivity goes back to 0 once a target is known, so later lookups only fill
			// prevContent and nextContent.
			activityBase.readerLibApplication.switchActivity = 0;
			activityBase.readerLibApplication.currentSelectedArticle = (ContentArticle) prevContent;
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleWebViewClass());
			canSwitch = true;
		}
		else if(prevContent.getContentType() == ContentType.feed || prevContent.getContentType() == ContentType.rootfeed || prevContent.getContentType() == ContentType.issue)	//the containing frame of this article has changed, so  we swith to the other content frame and the last elemnt displayed within the feed
		{
			activityBase.readerLibApplication.switchActivity = 0;
			activityBase.readerLibApplication.currentSelectedArticle = null;
			activityBase.readerLibApplication.currentSelectedFeed = prevContent;
			intent.setClass(activityBase, activityBase.readerLibApplication.getArticleListClass());
			canSwitch = true;
		}
		
		if(canSwitch)
		{
			// Every backward switch asks the new screen to show its last page, because the reader
			// arrives from after it.
			intent.putExtra("showLastPage", true);
			activityBase.startActivity(intent);
			activityBase.overridePendingTransition(R.anim.slide_prev_enter, R.anim.slide_prev_exit);
			activityBase.finish();
			
			return true;
		}
		else
			return false;
		
	}
	
	
	
	
	
}
