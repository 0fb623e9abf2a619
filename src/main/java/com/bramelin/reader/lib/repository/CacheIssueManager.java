package com.bramelin.reader.lib.repository;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.ListTemplateHelper;
import com.bramelin.reader.lib.model.ContentAdvertGroup;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.BramelinHttpException;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class CacheIssueManager implements IDownloadedContentLoader {

	public boolean isStopped = false;

	public boolean isStarting = false;

	public class CacheIssueManagerStatus {
		public float percent = -2;
		public String issueUrl = "";
		public String statusStr = "";
		public boolean isCaching = false;
	}

	public interface IOnCacheIssueManagerStopped {
		public void onCacheIssueManagerStopped();
	}
	
	IOnCacheIssueManagerStopped onCacheIssueManagerStopped = null;
	
	
	private ReaderLibApplicationBase readerLibApplication;

	private static final String TAG = "CacheIssueManager";

	private Thread cacheIssueManagerMainThread;
	private Handler cacheIssueManagerMainThreadHandler;

	private int knownCount;

	long timeSpan = 0;

	/**
	 * May have been a previous issue associated with this reader lib application
	 */
	private ContentFeed activeIssue = null;

	private HashSet<IContent> contentRequiredForCurrentIssue = new HashSet<IContent>();
	private HashSet<IContent> retriedContent = new HashSet<IContent>();
	private Boolean analysing;
	private String cimRunUuid;

	
	public CacheIssueManager(ReaderLibApplicationBase readerLibApplication) {
		this.readerLibApplication = readerLibApplication;
		analysing = false;
		startCacheIssueManagerThread();				
	}


	private void analyzeFeed(ContentFeed content) {
		isStarting = false;
		Date dBegin = new Date();

		Log.e(TAG, "analyzeFeed - start: " + content.getTitle());

		synchronized (this) {
			if (content.Upsell_GooglePlay != null) {
				downloadContent(content.Upsell_GooglePlay, 5);
			}

			if (content.contentListTemplate != null) {
				downloadContent(content.contentListTemplate, 5);

				List<ContentImageTile> tiles = content.getTemplateImageTiles();

				if (tiles.size() > 0) {
					for (ContentImageTile tile : tiles) {
						downloadContent(tile, 5);
					}
				}
			}

			synchronized (content) {

				// download adverts
				if (VarsBase.enableAdverts && readerLibApplication.advertGroupDefinitions != null) {
					for (ContentAdvertGroup advertGroup : readerLibApplication.advertGroupDefinitions) {
						for (ContentImage advert : advertGroup.adverts) {

							downloadContent(
									advert.getContentType() == ContentType.bannerAdvert ? advert.getAdvertBannerTileSize() : advert
											.getContentImageTileSize(readerLibApplication.getIntersitialAdvertSize()), 7);
						}
					}
				}

				for (IContent item : content.getAtomArray_AvailableOnly()) {

					if (cimRunUuid.compareTo(content.getContentLoadedUniqueString()) == 0 && activeIssue != null) {

						item.setContentLoadedUniqueString(cimRunUuid);

						int level = item.getContentType() == ContentType.article || item.getContentType() == ContentType.interstitialAdvert ? 6 : 5;

						downloadContent(item, level);

						ContentImage itemImage = item.getContentImage();

						if (itemImage != null && itemImage.getUrl() != null && itemImage.getUrl().length() > 0) {
							Size tSize = ListTemplateHelper.tileDefaultSize();

							downloadContent(item.getContentImage().getContentImageTileSize(tSize), level);
						}
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						clean();
						return;
					}
				}
			}

			// cache the PDF File
			if ((content.getContentType() == ContentType.issue || content.getContentType() == ContentType.feed)
					&& content.getIssuePDFPagesArray_AvailableOnly().size() > 0) {

				synchronized (content) {
					// loop on each issue page.
					for (IContent issuePage : content.getIssuePDFPagesArray_AvailableOnly()) {

						ContentPDF contentPDF = (ContentPDF) issuePage;

						downloadContent(contentPDF, 8);

						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// cache the pages
			if ((content.getContentType() == ContentType.issue || content.getContentType() == ContentType.feed)
					&& content.getIssuePagesArray_AvailableOnly().size() > 0) {

				ContentImagePage pageDest = content.getIssuePagesArray_AvailableOnly().get(0);

				float pageScale = readerLibApplication.getPageScale(pageDest, false);

				Size originalPageSize = new Size(pageDest.getImageWidth(), pageDest.getImageHeight());

				Size portraitPageSize = ReaderLibApplicationBase.CalcPortraitImageSize(originalPageSize,
						readerLibApplication.GetAppDisplaySizePortrait());

				Size landscapePageSize = ReaderLibApplicationBase.CalcPortraitImageSize(originalPageSize,
						readerLibApplication.GetAppDisplaySizeLandscape());

				Size itemImageSizeThumbnail = new Size(PageViewThumbnailBar.ConvertDpToPx(VarsBase.PageView_ThumbnailBar_ImageWidth),
						PageViewThumbnailBar.ConvertDpToPx(VarsBase.PageView_ThumbnailBar_ImageHeight));

				synchronized (content) {
					for (IContent item : content.getIssuePagesArray_AvailableOnly()) {

						if (cimRunUuid.compareTo(content.getContentLoadedUniqueString()) == 0 && activeIssue != null) {

							ContentImagePage imageItem = (ContentImagePage) item;

							// first create portrait & landscape images for the whole page

							downloadContent(imageItem.getContentImageTileSize(portraitPageSize), 8);

							downloadContent(imageItem.getContentImageTileSize(landscapePageSize), 8);

							ContentImageTile thumbnailTile = imageItem.getContentImageTileSize(MiscHelpers.GetAspectFitSize(
									imageItem.getOriginalPageSize(), itemImageSizeThumbnail));

							// make sure thumbnail is in db cache
							downloadContent(thumbnailTile, 8);

							// now cache high resolution tiles
							Size tiles_dimension = new Size(256, 256);

							// landscape size (any orientation) passed in to
							// cache zoomable image tiles at current screen
							// size
							Size zoomable_image_size = new Size((int) ((imageItem.getImageWidth() * pageScale)), (int) ((imageItem.getImageHeight() * pageScale)));

							Rect targetPageSize = new Rect(0 , 0, zoomable_image_size.width, zoomable_image_size.height);

							
							if (activeIssue != null && thumbnailTile.getDcsm() == activeIssue.getIssueDcsm()) {
								
								{
									// START of Regular Page Tile checking

									for (int xOffset = 0; xOffset < targetPageSize.width(); xOffset += tiles_dimension.width) {
										for (int yOffset = 0; yOffset < targetPageSize.height(); yOffset += tiles_dimension.height) {

											if (cimRunUuid.compareTo(content.getContentLoadedUniqueString()) == 0 && activeIssue != null) {
												
												Rect tileBorders = MiscHelpers.getRectIntersection(targetPageSize, new Rect(xOffset, yOffset, xOffset + tiles_dimension.width, yOffset
														+ tiles_dimension.height));

												ContentImageTile currentTile = imageItem.getContentImageTileSize(new Size(targetPageSize.width(), targetPageSize.height()),
														tileBorders);

												downloadContent(currentTile, 9);
											} else {
												clean();
												return;
											}
										}

									}

									// END block for Regular Page Tile caching
								}
							} else {
								clean();
								return;
							}

							try {
								Thread.sleep(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							clean();
							return;
						}
					}
				}
			}

			if (content == activeIssue) {
				analysing = false;
			}

		}

		timeSpan = (new Date()).getTime() - dBegin.getTime();
		Log.e(TAG, "analyzeFeed - end: " + content.getTitle());

		if (cimRunUuid.compareTo(content.getContentLoadedUniqueString()) == 0 && activeIssue != null) {
		} else {
			clean();
			return;
		}

	}

	/**
	 * Private common 'clean' used to tidy up after every possible 'exit' point.
	 */
	private void clean() {
		
		synchronized (this) {
			analysing = false;
			
			activeIssue = null;
			
			contentRequiredForCurrentIssue.clear();
			knownCount = 0;			
			
			OnCacheIssueManagerStopped();
		}
	}

	/**
	 * Starts caching the given issue; runs on the cache issue manager thread.
	 * 
	 * @param content
	 */
	private void cacheIssue(ContentFeed content) {
		synchronized (this) {

			// if there was a previous issue being 'managed' we really should clear it's data
			// so it 'greys out' OR, call removeContents
			// Note: this ISSUE may be part of a FEED, so the feed should NOT
			// have removeContents called!
			if (activeIssue != null) {
				
				if( activeIssue.getIssueDcsm() != null) {
					activeIssue.getIssueDcsm().removeContents();
				}				
				activeIssue.getDcsm().removeContents();

			}

			System.gc();

			activeIssue = content;

			contentRequiredForCurrentIssue.clear();
			contentRequiredForCurrentIssue.add(content);
			retriedContent.clear();
			knownCount = 0;

			// remember: THIS 'starts' the content's download, not the cachemanager's
			isStarting = true;

			cimRunUuid = UUID.randomUUID().toString();

			content.setContentLoadedUniqueString(cimRunUuid);
		}

		content.startLoadingWithDisplayTarget(this, false, 4);
	}

	/**
	 * Remove ALL pending download requests for the CACHE-ISSUE Handler Queue
	 */
	public void ClearQueue() {
		if (cacheIssueManagerMainThreadHandler == null) {
			return;
		}

		while (cacheIssueManagerMainThreadHandler.hasMessages(1)) {
			cacheIssueManagerMainThreadHandler.removeMessages(1);
		}

		while (cacheIssueManagerMainThreadHandler.hasMessages(0)) {
			cacheIssueManagerMainThreadHandler.removeMessages(0);
		}
	}

	public void OnCacheIssueManagerStopped() {
		if(onCacheIssueManagerStopped != null) {
			onCacheIssueManagerStopped.onCacheIssueManagerStopped();
		}
	}

	public void WaitForThreadReady() {
		int nTry = 0;

		while (cacheIssueManagerMainThreadHandler == null) {

			if (nTry >= 20) {
				break;
			}
			nTry++;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void downloadContent(final IContent content, final int priority) {
	
		if( activeIssue == null ) {
			return;
		}
		
		// we can get content given they will already be cached for the active issue
		if( content.getContentType() == ContentType.feed || content.getContentType() == ContentType.issue ) {
			if(((ContentFeed) content).getIssueDcsm() != activeIssue.getIssueDcsm()) {
				return;
			}
		}
		else 
		{
			if(content.getDcsm() != activeIssue.getIssueDcsm()) {
				return; 
			}
		}
		
		synchronized (this) {
			// if we haven't already 'managed' (or should that be cacahed this content item) then we should
			// register with our own caching process
			if (!contentRequiredForCurrentIssue.contains(content)) {
							
				knownCount++;				
				contentRequiredForCurrentIssue.add(content);
				readerLibApplication.downloadThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						// start downloads
						content.startLoadingForCacheWithPriority(priority);
					}
				});
			}
		}
	}

	public String getIssueUrl() {
		if (activeIssue != null) {
			return String.valueOf(activeIssue.getUrl());
		}
		return "";
	}

	/**
	 * getProgress should return the values considering that we can use this function on any level of the application.
	 * 
	 * @return
	 */
	public CacheIssueManagerStatus getProgress() {
		CacheIssueManagerStatus status = new CacheIssueManagerStatus();
		status.isCaching = true;

		// if active issue was removed, we need to make sure we use the UNCACHED flag
		// in terms of setting 'uncached' status
		if( activeIssue == null || readerLibApplication.getCacheIssues() == false ) {
			status.isCaching = false;
		}
		
		if (activeIssue != null) {
			status.issueUrl = activeIssue.getUrl();
		}

		if (activeIssue != null && activeIssue.isCacheIssueManagerDownloaded()) {
			status.percent = 1;
		} else if (!analysing && !isStarting) {

			if (knownCount == 0) {
				status.percent = -2;
			} else {
				int outstandingCount = getNoOfOutstandingItems();

				int doneCount = knownCount - outstandingCount;

				Log.e("Progress!!!!", "known: " + knownCount + "  outstanding: " + outstandingCount);

				float pct = knownCount > 0 ? (float) doneCount / (float) knownCount : 1;

				if (pct < 0) {
					pct = -1;
				} else if (pct >= 1) {
					if (activeIssue != null) {

						if (!activeIssue.isCacheIssueManagerDownloaded()) {
							activeIssue.setCacheIssueManagerDownloaded(true);
						}

					}
					pct = 1;
				}

				status.percent = pct;
			}
		} else {
			status.percent = -1;
		}

		return status;
	}

	private int getNoOfOutstandingItems() {
		// while this contains items, we're not done!
		return contentRequiredForCurrentIssue.size(); 
	}


	// IDownloadedContentLoader implementation
	@Override
	public void onContentLoaded(final IContent content) {
		
		if (content == activeIssue) {			
			if( activeIssue.isCacheIssueManagerDownloaded() ) {
				analysing = false;
				return;
			} else {
				analysing = true;				
			}			
		}

		// if we've loaded an article,
		if (content.getContentType() == ContentType.article && !isStopped) {

			ContentArticle contentArticle = ((ContentArticle) content);

			List<GalleryElement> articleItemPages = contentArticle.getGallery().getItems();

			// cache the gallery images
			if (articleItemPages.size() > 0) {
				for (GalleryElement page : articleItemPages) {

					IContent item = page.getContentItem();

					ContentImage imageItem = item.getContentImage();

					float pageScale = readerLibApplication.getPageScale(imageItem, true);

					Size originalPageSize = new Size(imageItem.getImageWidth(), imageItem.getImageHeight());

					Size portraitPageSize = ReaderLibApplicationBase.CalcPortraitImageSize(originalPageSize,
							readerLibApplication.GetAppDisplaySizePortrait());

					Size landscapePageSize = ReaderLibApplicationBase.CalcLandscapeImageSize(originalPageSize,
							readerLibApplication.GetAppDisplaySizeLandscape(), readerLibApplication.getBaseContext());

					// first create portrait & landscape images for the whole page
					downloadContent(imageItem.getContentImageTileSize(portraitPageSize), 8);

					ContentImageTile thumbnail = imageItem.getContentImageTileSize(landscapePageSize);

					downloadContent(thumbnail, 8);

					// now cache high resolution tiles
					Size tiles_dimension = new Size(256, 256);

					// landscape size (any orientation) passed in to
					// cache zoomable image tiles at current screen
					// size
					Size zoomable_image_size = new Size((int) ((imageItem.getImageWidth() * pageScale)), (int) ((imageItem.getImageHeight() * pageScale)));

					Rect targetPageSize = new Rect(0 , 0, zoomable_image_size.width, zoomable_image_size.height);

					if (activeIssue != null && thumbnail.getDcsm() == activeIssue.getIssueDcsm()) {

						// START of Regular Page Tile
						// checking

						for (int xOffset = 0; xOffset < targetPageSize.width(); xOffset += tiles_dimension.width) {
							for (int yOffset = 0; yOffset < targetPageSize.height(); yOffset += tiles_dimension.height) {

								Rect tileBorders = MiscHelpers.getRectIntersection(targetPageSize, new Rect(xOffset, yOffset, xOffset + tiles_dimension.width, yOffset
										+ tiles_dimension.height));

								ContentImageTile currentTile = imageItem
										.getContentImageTileSize(new Size(targetPageSize.width(), targetPageSize.height()), tileBorders);

								downloadContent(currentTile, 9);

							}

						}

						// END block for Regular Page Tile caching

					} else {
						clean();
						return;
					}

					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}
		}

		// handle 'child' content loading now...
		if (!isStopped && content.hasCacheableContentChildItems()) {
			List<IContent> contentArray = new java.util.ArrayList<IContent>(content.getCacheableContentChildItems());

			for (IContent item : contentArray) {
				downloadContent(item, 8);
			}
		}

		cacheIssueManagerMainThreadHandler.post(new Runnable() {

			@Override
			public void run() {

				if (content.getContentType() == ContentType.feed || content.getContentType() == ContentType.issue) {
					ContentFeed feedCopy = (ContentFeed) content;
					analyzeFeed(feedCopy);
				}

			}
		});

		synchronized (this) {
			removeDownloadedContentFromQueue(content);
		}
	}

	@Override
	public void onDownloadError(IContent content, Exception e) {
		try {
			
			isStarting = false;
			
			if (content == activeIssue) {
				analysing = false;
			}

			if( e.getClass().equals(BramelinHttpException.class)) {
				if(((BramelinHttpException) e).originalException.getMessage().equals("521")) {
					Log.e(TAG,
							"onDownloadError - 521");
					stopCachingIssue("onDownloadError");
				}
				else {
					knownCount--;
					removeDownloadedContentFromQueue(content);
					if (retriedContent.add(content)) {
						downloadContent(content, 9);
					}
				}
			}
			else {
				knownCount--;
				removeDownloadedContentFromQueue(content);
			}
			
		} catch (Exception e1) {
			knownCount--;
			removeDownloadedContentFromQueue(content);
			if (retriedContent.add(content)) {
				downloadContent(content, 9);
			}

			Log.e(TAG,
					"Error: " + e1.getMessage());
		}
		

	}

	public void removeDownloadedContentFromQueue(IContent content) {
		if (contentRequiredForCurrentIssue.contains(content)) {
			contentRequiredForCurrentIssue.remove(content);
		}
	}

	public void setOnCacheIssueManagerStopped(IOnCacheIssueManagerStopped onCacheIssueManagerStopped) {
		this.onCacheIssueManagerStopped = onCacheIssueManagerStopped;		
	}

	public void startCacheIssueManagerThread() {	
		
		cacheIssueManagerMainThread = new Thread(new Runnable() {
			
				@Override
				public void run() {
						Thread.currentThread().setName("CacheIssueManager Main Thread");						
						Looper.prepare();
						cacheIssueManagerMainThreadHandler = new Handler() {
							
								@Override
								public void handleMessage(Message inputMessage) {
										cacheIssue(((ContentFeed) inputMessage.obj));
								}
							};
							
						Looper.loop();
						
					}
				});
		
		cacheIssueManagerMainThread.setPriority(Thread.MIN_PRIORITY);
		cacheIssueManagerMainThread.start();
	}		

	/**
	 * Clean up state, specifically return 'cache can start'
	 * 
	 * @param reason
	 */
	public void startCachingIssue(String reason, ContentFeed contentFeed) {
		// The StopCaching above "reset" the queue, this ensures 'caching can begin', but really should be "done" at the "here it comes stage".
		// When the here it comes message is sent, it is critical to ensure "ALL refs to the content" are removed, so that the .DCSM can be "removed"
		isStopped = false;

		Message msg = new Message();
		msg.what = 1; // start caching
		msg.obj = contentFeed;
		
		cacheIssueManagerMainThreadHandler.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * 
	 * @param reason
	 *            What 'message' do we output to the console for debugging purposes
	 * 
	 */
	public void stopCachingIssue(String reason) {

		isStopped = true;
				
		cimRunUuid = UUID.randomUUID().toString();
		
		readerLibApplication.clearPendingLevelsFromLevel(5, 10);

		ClearQueue();
		knownCount = 0;
		
		if (!analysing) {	
			clean();			
		}
	}
}
