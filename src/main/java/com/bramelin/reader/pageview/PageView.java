/*
 * Shows the pages of one issue feed as horizontally scrolled frames: one page per frame in
 * portrait, two-page spreads in landscape with a lone first page and, for even counts, a lone last
 * page. Page bitmaps are ImageTilePageView entries in the synchronized imageTiles list, created by
 * runnables on the loader handlers and pruned around the current frame; zoomed mode adds 256-pixel
 * tiles under a pan-and-zoom matrix. Drags scroll or pan, double taps and long presses animate a
 * zoom, and single taps follow link boxes or flip frames at the edges. LoadIssueFeed must run
 * first; setCurrentPageIndex syncs the bars.
 */
package com.bramelin.reader.pageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.MailTo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramelin.reader.application.AnalyticsManager;
import com.bramelin.reader.application.PageViewBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.ui.parts.IOnLowMemoryHandler;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;
import com.bramelin.reader.ui.parts.VideoPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides drawing, the view is the load listener of its own tiles, the data source of the
 * thumbnail bar, the target of ReaderGestureDetector callbacks and the callback for the
 * enclosing-content lookups that link tracking starts; onLowMemory prunes tiles when memory runs
 * short.
 */
public class PageView extends ViewGroup implements IOnLowMemoryHandler, PageViewThumbnailBar.IPageViewThumbnailBarDataSource, ImageTile.ImageTileOnLoadedListener, ReaderGestureDetector.OnReaderGestureDetectorListener, IDownloadedContentLoader {
    static final String TAG = "PageView";
    TranslateAnimation fullPageTranslateAnimation;
    protected Context context;
    /**
     * Selects drawing and gesture handling: fullPage moves between frames through scrollX with an
     * identity matrix, zoomed draws finer tiles of the current frame and pans through matrix.
     * Within PageView only setMode changes it.
     */
    protected OperatingMode mode = OperatingMode.fullPage;
    /**
     * Full-page and zoomed tiles for both orientations, shared between the UI thread that draws
     * and the loader threads that add and prune entries; code in this class synchronizes on the
     * list before reading or changing it.
     */
    protected ArrayList<ImageTilePageView> imageTiles = new ArrayList<>();
    public ReaderActivityBase readerActivityBase;
    /**
     * Read from the resource configuration in Init and onConfigurationChanged; it picks the
     * page-to-frame mapping and which tiles are drawn, since tiles are kept per orientation.
     */
    public Boolean currentOrientationIsPortrait = true;
    public ContentFeed currentIssueFeed;
    /**
     * Size of a page scaled by getPageScale, rewritten by each prepareImageTilesZoomed call, so it
     * describes the page most recently tiled.
     */
    public Rect pageRect;
    /**
     * Index into the available-only page list. After scrollToFrame in landscape it is the first
     * page of the spread, but setCurrentPageIndex accepts any page; the current frame is derived
     * from it by pageIndexToFrame.
     */
    protected int currentPageIndex;
    /**
     * Extent of the zoomed tile grid rounded up to whole 256-pixel tiles, set at the end of
     * prepareImageTilesZoomed; isTileOnScreen sizes the visible surface from it.
     */
    public Rect surfaceResolution;
    public PageViewThumbnailBar thumbnailBar;
    public OnPageViewStateChangeListener pageViewStateChangedListener;
    /**
     * The followed box and the content it resolved to, stored by trackEventLinkClick and read by
     * onContentLoaded once the enclosing contents have loaded, so the analytics event can be sent
     * then.
     */
    BoxLink boxLinkWaitingToTrack;
    Content contentOfLinkWaitingForEnclosingFeedsToTrack;
    /**
     * One player per mp4 link box, matched by box rect in InitVideoPlayer; emptied by
     * clearVideoPlayer on page changes and when a drag starts.
     */
    public List<com.bramelin.reader.media.video.VideoPlayer> sharedVideoPlayers = new ArrayList<>();
    protected VideoPlayer sharedVideoPlayer;

    /**
     * Largest allowed zoom relative to the full-page fit, per orientation, set by CalcZoomedScale
     * and never below 1; drawTiles draws the finer tiles only when both differ from 1.
     */
    private float zoomedPortraitPageScale = 1.0f;
    private float zoomedLandscapePageScale = 1.0f;
    /**
     * boxPaint shades a link box under the current touch, permanentlyVisibleBoxPaint shades boxes
     * marked visible on the page; their colour and alpha are set in Init.
     */
    private Paint boxPaint = new Paint();
    private Paint permanentlyVisibleBoxPaint = new Paint();
    /**
     * Icons centred inside permanently visible video and audio boxes. Nothing in this class
     * assigns them; while one is null, that box type is drawn without an icon.
     */
    public Bitmap videoBoxIcon = null;
    public Bitmap audioBoxIcon = null;
    ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;
    /**
     * Frame whose zoomed tiles computeScroll last queued; -1 lets the first settled frame trigger
     * the preload, and the comparison stops repeats while the view rests on the same frame.
     */
    int preloadImageTilesZoomedForFrame_LastFrameIndex = -1;
    /**
     * Reused list of tile contents handed to clearPendingLevels after pruning; it is cleared
     * before each use.
     */
    ArrayList<IContent> itemsToRemove = new ArrayList<>();
    /**
     * Scratch matrix and rects reused while drawing to avoid allocating them per tile or box;
     * tileMatrix is reset before each tile and each box icon.
     */
    Matrix tileMatrix = new Matrix();
    RectF boxRectSrc = new RectF();
    RectF boxRectDst = new RectF();
    Rect boxRect = new Rect();

    // async load thumbnails
    private Hashtable<Integer, ImageTile> imageTilesThumbs = new Hashtable<Integer, ImageTile>();

    SeekBar seekBar = null;
    protected ImageButton prev = null;
    protected ImageButton next = null;
    /**
     * Point of the current touch-down in view coordinates, set in onDown and cleared in onTouchUp;
     * drawBoxes highlights a box only while it is set.
     */
    PointF touchPoint = null;
    /**
     * dragPaint has no bitmap filtering and is used while dragging, zooming or animating;
     * filteredPaint smooths scaled bitmaps when the view is still.
     */
    private Paint dragPaint;
    private Paint filteredPaint;
    /**
     * mGestureDetector supplies taps, double taps, long presses and flings; myGestureDetector
     * drives the onDrag and onZoom callbacks of this class.
     */
    private GestureDetector mGestureDetector;
    private ReaderGestureDetector myGestureDetector;
    /**
     * scrollX when the drag began; onDrag offsets from it because its dx is the total drag
     * distance, not a step.
     */
    private int scrollOnBegin;

    /**
     * Animates scrollX between frames; computeScroll applies its offsets while it runs.
     */
    private Scroller mScroller;

    /**
     * matrix is the pan and zoom appended in dispatchDraw; savedMatrix is its value when a drag,
     * zoom or fling began, the baseline to which onDrag and onZoom reapply their whole offset or
     * factor; matrixValues is a scratch array.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private float[] matrixValues = new float[9];
    /**
     * Gesture state read by drawing and tap handling; the zoom animation and fling threads write
     * it off the UI thread. isZoomAnimating also blocks drags during an edge-tap flip until
     * computeScroll settles on the new frame.
     */
    private Boolean isDragging = false;
    private Boolean isZooming = false;
    private Boolean isZoomAnimating = false;
    private Boolean isAnimating = false;
    /**
     * Vertical scroll passed to scrollTo by LoadIssueFeed; nothing in this class assigns it, so it
     * stays 0.
     */
    private int startIndex;

    /**
     * Returns the live list, so changes made through it affect the players this view manages.
     */
    public List<com.bramelin.reader.media.video.VideoPlayer> getVideoPlayer() {
        return sharedVideoPlayers;
    }

    /**
     * fullPage shows whole pages per frame; zoomed shows finer tiles of the current frame under
     * the pan-and-zoom matrix.
     */
    public enum OperatingMode {
        fullPage, zoomed
    }

    /**
     * onCurrentPageChanged fires from setCurrentPageIndex with the new available-page index;
     * onThumbBarShow fires when the user starts dragging the seek bar.
     */
    public interface OnPageViewStateChangeListener {
        void onThumbBarShow();

        void onCurrentPageChanged(int currentPageIndex);
    }

    /**
     * Casts content to ContentFeed and returns the page at pageIndex from its available-only list,
     * so pageIndex must be a valid index there and a non-feed argument throws ClassCastException.
     */
    protected ContentImage availableItemForEnclosingContent(IContent content, int pageIndex) {
        ContentFeed feed;
        feed = (ContentFeed) content;
        return feed.getIssuePagesArray_AvailableOnly().get(pageIndex);
    }

    /**
     * Same lookup against the available-only PDF page list.
     */
    protected ContentPDF availableItemForEnclosingPDFContent(IContent content, int pageIndex) {
        ContentFeed feed;
        feed = (ContentFeed) content;
        return feed.getIssuePDFPagesArray_AvailableOnly().get(pageIndex);
    }

    /**
     * Both constructors end in Init, which stores the context before reading orientation and
     * creating the detectors.
     */
    public PageView(Context context) {
        super(context);
        Init(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    /**
     * Sets the zoom limits for the current page: its width at page scale divided by its full-page
     * fit width per orientation, floored at 1. Image width 2000 at scale 0.5 gives 1000; a
     * portrait fit of 800 gives 1.25, while a fit of 1200 gives 1.
     */
    public void CalcZoomedScale(IContent content) {
        ContentImage contentPage = availableItemForEnclosingContent(content, currentPageIndex);
        float pageScale = getPageScale(contentPage);
        RectF layoutPageRect = new RectF((float) 0, (float) 0, contentPage.getImageWidth() * pageScale, contentPage.getImageHeight() * pageScale);
        Size portraitImageSize = getFullPageSizePortrait(contentPage);
        Size landscapeImageSize = getFullPageSizeLandScape(contentPage);
        zoomedPortraitPageScale = layoutPageRect.width() / portraitImageSize.width < 1 ? 1 : layoutPageRect.width() / portraitImageSize.width;
        zoomedLandscapePageScale = layoutPageRect.width() / landscapeImageSize.width < 1 ? 1 : layoutPageRect.width() / landscapeImageSize.width;
    }

    /**
     * Maps a frame to the first page it shows. Portrait is one to one; in landscape frame 0 is
     * page 0 and frame f starts at page 2f - 1, so frame 3 maps to page 5.
     */
    protected int frameIndexToPageIndex(int frameIndex, Boolean isPortrait) {
        int pageIndex;

        if (isPortrait) {
            pageIndex = frameIndex;
        } else {
            if (frameIndex == 0) {
                pageIndex = 0;
            } else {
                pageIndex = (2 * frameIndex) - 1;
            }
        }

        return pageIndex;
    }

    /**
     * True when a feed is loaded and either its image or its PDF available-page list exists;
     * setCurrentPageIndex and drawBoxes do nothing without it.
     */
    protected boolean weHaveEnclosingContent() {
        return this.currentIssueFeed != null && (this.currentIssueFeed.getIssuePagesArray_AvailableOnly() != null || this.currentIssueFeed.getIssuePDFPagesArray_AvailableOnly() != null);
    }

    /**
     * Derived from currentPageIndex, so it changes as soon as scrollToFrame picks a new frame,
     * before the scroll animation ends.
     */
    public int getCurrentFrameIndex() {
        return pageIndexToFrame(this.currentPageIndex, this.currentOrientationIsPortrait);
    }

    public Boolean getCurrentOrientationIsPortrait() {
        return currentOrientationIsPortrait;
    }

    protected int pageIndexToFrame(int pageIndex, boolean isPortrait) {
        return pageIndexToFrame(pageIndex, isPortrait, false);
    }

    /**
     * Maps a page index to its frame; -1 counts as page 0. With includeLocked the index moves into
     * the paid-inclusive list by adding the locked pages up to the page's position there, the
     * numbering the seek bar and thumbnail bar use. In landscape pages 1 and 2 share frame 1 and
     * pages 3 and 4 frame 2, so page 4 gives (4 + 1) / 2 = 2.
     */
    protected int pageIndexToFrame(int pageIndex, boolean isPortrait, boolean includeLocked) {

        int offset = pageIndex == -1 ? 0 : pageIndex;

        if (includeLocked) {
            int lockedOffset = 0;
            ContentFeed issue = currentIssueFeed;
            // Skipped when the page lies beyond the available list; if the page is absent from the
            // paid-inclusive list, indexOf gives -1 and the loop counts nothing.
            if (issue.getIssuePagesArray_AvailableOnly().size() > offset) {
                ContentImagePage existingOnLayoutPage = issue.getIssuePagesArray_AvailableOnly().get(offset);
                List<ContentImagePage> pages = issue.getIssuePagesArrayWithPaidOnly();
                for (int i = 0; i <= issue.getIssuePagesArrayWithPaidOnly().indexOf(existingOnLayoutPage); i++) {
                    ContentImagePage page = pages.get(i);
                    if (page.isLocked()) {
                        lockedOffset++;
                    }
                }
            }

            // shift by the number of locked pages up to this one
            offset = offset + lockedOffset;
        }

        int pageNo;
        if (isPortrait) {
            pageNo = offset;
        } else {
            if (offset == 0) {
                pageNo = 0;
            } else {
                pageNo = (offset + 1) / 2;
            }
        }

        return pageNo;
    }

    /**
     * Horizontal offset of a page inside its frame. Portrait centres the fitted page in the
     * display width; landscape defers to the spread layout with no spacer.
     */
    protected int leftOffsetForForPageNumber(IContent content, int pageNumber, boolean isPortrait) {
        int x = 0;

        if (isPortrait) {
            Size size = getFullPageSizePortrait(availableItemForEnclosingContent(content, pageNumber));
            Size displaySize = getReaderLibApplication().GetAppDisplaySizePortrait();
            x = (displaySize.width - size.width) / 2;
        } else {
            Size displaySize = getReaderLibApplication().GetAppDisplaySizeLandscape();
            int spacer = 0;
            x = leftOffsetForPageNumberInLandscape(content, pageNumber, spacer, displaySize);
        }

        return x;
    }

    /**
     * Places a page in a landscape frame by its layout type: a lone page is centred, a left page
     * starts where a centred two-page spread starts, and a right page one page width later. With
     * display width 1280 and page width 600, a left page sits at 40 and a right page at 640.
     */
    protected int leftOffsetForPageNumberInLandscape(IContent content, int pageNumber, int spacer, Size displaySize) {
        int x;
        Size size = getFullPageSizeLandScape(availableItemForEnclosingContent(content, pageNumber));
        PageLayoutType pageLayout = pageLayoutTypeForPageNumber(pageNumber);
        if (pageLayout == PageLayoutType.PageLayoutTypeFirstOrLastSingle) {
            x = (displaySize.width - size.width) / 2;
        } else if (pageLayout == PageLayoutType.PageLayoutTypeLeftSide) {
            x = (displaySize.width - size.width * 2) / 2;
        } else if (pageLayout == PageLayoutType.PageLayoutTypeRightSide) {
            x = (displaySize.width - size.width * 2) / 2 + size.width;
        } else {
            x = spacer;
        }
        return x;
    }

    private PageLayoutType pageLayoutTypeForCurrentPageNumber() {
        return pageLayoutTypeForPageNumber(this.currentPageIndex);
    }

    /**
     * Page 0, and the last page when the feed's page count is even, stand alone; otherwise odd
     * pages are left and even pages right. With six pages: 0 alone, spreads 1-2 and 3-4, then 5
     * alone. The count comes from numberOfPages() of the feed, not the available count.
     */
    private PageLayoutType pageLayoutTypeForPageNumber(Integer pageNumber) {
        PageLayoutType pageLayoutType;

        if (((pageNumber == 0) || ((this.currentIssueFeed.numberOfPages() % 2 == 0) && pageNumber == this.currentIssueFeed.numberOfPages() - 1))) {
            pageLayoutType = PageLayoutType.PageLayoutTypeFirstOrLastSingle;
        } else if ((pageNumber % 2) == 1) {
            pageLayoutType = PageLayoutType.PageLayoutTypeLeftSide;
        } else {
            pageLayoutType = PageLayoutType.PageLayoutTypeRightSide;
        }

        return pageLayoutType;
    }

    /**
     * Left page of the visible spread: one before the current page when that is a right page, else
     * the current page.
     */
    public Integer pageNumberForLeftPageOnCurrentScreen() {
        Integer pageNumber;

        if ((pageLayoutTypeForCurrentPageNumber() == PageLayoutType.PageLayoutTypeRightSide)) {
            pageNumber = this.currentPageIndex - 1;
        } else {
            pageNumber = this.currentPageIndex;
        }

        return pageNumber;
    }

    /**
     * Right page of the visible spread: one after the current page when that is a left page, else
     * the current page; for a lone page both methods give the same index.
     */
    public Integer pageNumberForRightPageOnCurrentScreen() {
        Integer pageNumber;

        if (pageLayoutTypeForCurrentPageNumber() == PageLayoutType.PageLayoutTypeLeftSide) {
            pageNumber = this.currentPageIndex + 1;
        } else {
            pageNumber = this.currentPageIndex;
        }

        return pageNumber;
    }

    /**
     * Lists the pages a landscape frame shows, using the count passed in. With six pages frame 0
     * gives {0}, frame 1 {1, 2} and frame 3 {5}; with five pages frame 2 gives {3, 4}. Returns
     * null when none of the three cases applies.
     */
    protected int[] landscapeGetPagesForFrame(int frameIndex, int pagesCount) {
        int[] result;

        int pageIndex = frameIndexToPageIndex(frameIndex, false);

        if (landscapeIsLeftPage(pageIndex, pagesCount)) {
            result = new int[]{pageIndex, pageIndex + 1};
        } else if (landscapeIsRightPage(pageIndex, pagesCount)) {
            result = new int[]{pageIndex - 1, pageIndex};
        } else if (landscapeIsMiddlePage(pageIndex, pagesCount)) {
            result = new int[]{pageIndex};
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Odd pages are left pages unless they are the last page, which with an even count stands
     * alone.
     */
    private Boolean landscapeIsLeftPage(int pageIndex, int pagesCount) {
        Boolean result = false;

        if (pageIndex % 2 == 1) {
            if (pageIndex != pagesCount - 1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Even pages other than 0 are right pages; pagesCount is not read, so isTileOnScreen passes 0.
     */
    private Boolean landscapeIsRightPage(int pageIndex, int pagesCount) {
        Boolean result = false;

        if (pageIndex % 2 == 0) {
            if (pageIndex != 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Page 0 stands alone, as does the last page when the count is even, matching
     * pageLayoutTypeForPageNumber.
     */
    private Boolean landscapeIsMiddlePage(int pageIndex, int pagesCount) {
        Boolean result = false;

        if (pageIndex == 0) {
            result = true;
        } else if ((pageIndex == pagesCount - 1) && (pagesCount % 2 == 0)) {
            result = true;
        }

        return result;
    }

    /**
     * Fitted page size for the portrait display, computed from the image's pixel size; the
     * landscape variant below also passes the base context.
     */
    protected Size getFullPageSizePortrait(ContentImage contentPage) {
        return ReaderLibApplicationBase.CalcPortraitImageSize(new Size(contentPage.getImageWidth(), contentPage.getImageHeight()), getReaderLibApplication().GetAppDisplaySizePortrait());
    }

    protected Size getFullPageSizeLandScape(ContentImage contentPage) {
        return ReaderLibApplicationBase.CalcLandscapeImageSize(new Size(contentPage.getImageWidth(), contentPage.getImageHeight()), getReaderLibApplication().GetAppDisplaySizeLandscape(), getReaderLibApplication().getBaseContext());
    }

    /**
     * Queues at the front of the pre-download handler a prune of unneeded tiles followed by the
     * full-page preload, so both run on that thread in this order.
     */
    protected void fullPagePreloadAround_LoadThread() {
        getReaderLibApplication().preDownloadThreadHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                removeNotNeededTiles();
                preloadAround_FullPage();
            }
        });
    }

    /**
     * Ensures full-page tiles for the current frame and up to two frames on either side, priority
     * 0 for the current frame and 1 and 2 for neighbours; the backward step skips distance 0 so
     * the current frame is not requested twice. It then requests priority-3 zoomed tiles without
     * bitmaps for the current frame's pages.
     */
    private void preloadAround_FullPage() {
        int maxPagesAfterCurrent = 2;
        int loadWithPriority = 1; // needs to be higher than the zoomed preloaded content
        ContentFeed feed = this.currentIssueFeed;
        int pagesCount = numberOfAvailablePages();
        int indexOfAfterCurrentPageInFrames = pageIndexToFrame(this.currentPageIndex, this.currentOrientationIsPortrait);
        // Despite its name this is a frame index: the frame of the last available page, the upper
        // bound for forward preloading.
        int lastAvailablePageIndex = pageIndexToFrame(pagesCount - 1, this.currentOrientationIsPortrait);

        for (int i = 0; i <= maxPagesAfterCurrent; i++) {
            int indexOfPageInFrames = indexOfAfterCurrentPageInFrames + i;
            if (indexOfPageInFrames <= lastAvailablePageIndex) {
                prepareImageTileFullPageForFrame(indexOfPageInFrames, feed, this.currentOrientationIsPortrait, i * loadWithPriority, pagesCount);
            }

            indexOfPageInFrames = indexOfAfterCurrentPageInFrames - i;
            if (indexOfPageInFrames >= 0) {
                if (i > 0) {
                    prepareImageTileFullPageForFrame(indexOfPageInFrames, feed, this.currentOrientationIsPortrait, i * loadWithPriority, pagesCount);
                }
            }
        }

        // In landscape the current frame expands to its one or two pages; in portrait the frame
        // index is the page index.
        int[] pageIndexesForFrame = {indexOfAfterCurrentPageInFrames};
        if (this.currentOrientationIsPortrait == false) {
            pageIndexesForFrame = landscapeGetPagesForFrame(indexOfAfterCurrentPageInFrames, pagesCount);
        }
        for (int pageIndex : pageIndexesForFrame) {
            prepareImageTilesZoomed(this.availableItemForEnclosingContent(feed, pageIndex), pageIndex, this.getLoadedFullImageTile(pageIndex, this.currentOrientationIsPortrait), 3, false);
        }
    }

    /**
     * The pageIndex argument is a frame index, expanded to its pages in landscape. Missing tiles
     * are created; existing ones whose content has not loaded restart loading at the new priority.
     */
    private void prepareImageTileFullPageForFrame(int pageIndex, ContentFeed issue, Boolean isPortrait, int loadWithPriority, int pagesCount) {
        int[] pageIndexesForFrame = {pageIndex};
        if (isPortrait == false) {
            pageIndexesForFrame = landscapeGetPagesForFrame(pageIndex, pagesCount);
        }
        for (int indexOfPage : pageIndexesForFrame) {
            ImageTilePageView imageTilePageView = getLoadedFullImageTile(indexOfPage, isPortrait);
            if (imageTilePageView == null) {
                prepareImageTileFullPage(issue, indexOfPage, loadWithPriority, isPortrait);
            } else if (!imageTilePageView.IsContentLoaded()) {
                imageTilePageView.getTile().startLoadingWithDisplayTarget(imageTilePageView, false, loadWithPriority);
            }
        }
    }

    /**
     * Pauses players that are playing and detaches their listener, then pauses and hides every
     * player and empties the list, so the next InitVideoPlayer builds new ones.
     */
    public void clearVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "clearVideo");
            for (com.bramelin.reader.media.video.VideoPlayer sharedVideoPlayer : sharedVideoPlayers) {
                sharedVideoPlayer.hideProgressBar();
                if (sharedVideoPlayer.getPlayer() != null && sharedVideoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                    sharedVideoPlayer.getPlayer().removeListener(sharedVideoPlayer);
                    sharedVideoPlayer.getPlayer().getPlayerControl().pause();
                }
                sharedVideoPlayer.onPause();
                sharedVideoPlayer.hideOutOfScreen();
            }
            sharedVideoPlayers.clear();
        }
    }

    /**
     * Calls onDestroy on each player but keeps them in the list; callers here follow it with
     * clearVideoPlayer.
     */
    public void destroyVideoPlayer() {

        if (sharedVideoPlayers != null) {
            Log.d(TAG, "destroyVideo");
            for (com.bramelin.reader.media.video.VideoPlayer sharedVideoPlayer : sharedVideoPlayers) {
                sharedVideoPlayer.onDestroy();
            }
        }
    }

    /**
     * Builds the full-page tile of a page in scroll coordinates, where frame f begins at f display
     * widths. Portrait example: display 800 wide, fitted page 700 wide, page 3 starts at 3 * 800 +
     * 50 = 2450. Landscape uses the page's frame and its spread offset. The top centres the page
     * vertically, moved down by toolbar and status bar height when the navigation drawer is used.
     */
    private void prepareImageTileFullPage(IContent content, int pageIndex, int loadWithPriority, Boolean isPortrait) {
        ContentImage contentPage = availableItemForEnclosingContent(content, pageIndex);
        Rect rect;
        Size size;
        int top;
        if (isPortrait) {
            Size displaySize = getReaderLibApplication().GetAppDisplaySizePortrait();
            size = getFullPageSizePortrait(availableItemForEnclosingContent(content, pageIndex));
            top = (displaySize.height - size.height) / 2;
            if (VarsBase.useNavigationDrawer) {
                top = (int) (top + getResources().getDimension(R.dimen.drawer_toolbar_height) + Util.getStatusBarHeight(readerActivityBase));
            }
            int leftOffsetForForPageNumber = leftOffsetForForPageNumber(content, pageIndex, isPortrait);
            int leftOnPageLayout = (pageIndex) * displaySize.width;
            int left = leftOffsetForForPageNumber + leftOnPageLayout;
            rect = new Rect(left, top, left + size.width, top + size.height);
        } else {
            int frameIndex = pageIndexToFrame(pageIndex, false);
            Size displaySize = getReaderLibApplication().GetAppDisplaySizeLandscape();
            size = getFullPageSizeLandScape(availableItemForEnclosingContent(content, pageIndex));
            int left;
            {
                top = (displaySize.height - size.height) / 2;
                if (VarsBase.useNavigationDrawer) {
                    top = (int) (top + getResources().getDimension(R.dimen.drawer_toolbar_height) + Util.getStatusBarHeight(readerActivityBase));
                }
                int leftOffsetForForPageNumber = leftOffsetForForPageNumber(content, pageIndex, isPortrait);
                int leftOnPageLayout = (frameIndex) * displaySize.width;
                left = leftOffsetForForPageNumber + leftOnPageLayout;
            }
            rect = new Rect(left, top, left + size.width, top + size.height);
        }
        // The content tile is requested at the fitted size, so its bitmap matches the page on
        // screen; print pages get their permanently visible boxes computed once, here.
        ContentImageTile tilePortrait = contentPage.getContentImageTileSize(size);
        ImageTilePageView imageTilePageView = new ImageTilePageView(tilePortrait, rect, this, isPortrait, mode, pageIndex, 0, 0);

        if (contentPage.getContentType() == ContentType.printPage) {
            imageTilePageView.boxes = getPermanentlyVisibleLinkBoxesForPage((ContentImagePage) contentPage, imageTilePageView);
        }

        // The tile is registered before its download is queued, so lookups already find it and do
        // not create a second one.
        synchronized (imageTiles) {
            imageTiles.add(imageTilePageView);
        }
        downloadTile_LoadThread(imageTilePageView, loadWithPriority);
    }

    /**
     * Collects single-tap boxes whose visibility is 1, with rects converted into the tile's layout
     * coordinates. The shared boxRect is copied into a new Rect because the next box overwrites
     * it.
     */
    private ArrayList<PermanentlyVisibleLinkBox> getPermanentlyVisibleLinkBoxesForPage(ContentImagePage pageContent, ImageTilePageView afterPageImageTile) {
        ArrayList<PermanentlyVisibleLinkBox> boxesArray = new ArrayList<PermanentlyVisibleLinkBox>();

        ArrayList<BoxLink> boxes = pageContent.getBoxLinks();
        if (boxes != null) {
            for (BoxLink currentBox : boxes) {
                if (BoxLink.IsSingleTapBoxType(currentBox.getBoxContentType())) {
                    if (currentBox.visibility == 1) {
                        PermanentlyVisibleLinkBox permanentlyVisibleBox = new PermanentlyVisibleLinkBox();
                        permanentlyVisibleBox.box = currentBox;
                        getBoxPosition(afterPageImageTile, pageContent, currentBox, boxRect);
                        permanentlyVisibleBox.boxRect = new Rect(boxRect.left, boxRect.top, boxRect.right, boxRect.bottom);
                        boxesArray.add(permanentlyVisibleBox);
                    }
                }
            }
        }

        return boxesArray;
    }

    /**
     * Returns the first full-page tile for the page and orientation, or null. It reads imageTiles
     * under its lock while loader threads add and remove entries; the bound test is repeated
     * before get.
     */
    private ImageTilePageView getLoadedFullImageTile(int pageIndex, Boolean isPortrait) {
        ImageTilePageView imageTilePageView = null;

        int i = 0;
        synchronized (imageTiles) {
        while ((i < imageTiles.size())) {
            if (i < imageTiles.size()) {
                ImageTilePageView currentImageTilePageView = imageTiles.get(i);
                if (currentImageTilePageView.mode == OperatingMode.fullPage) {
                    if (currentImageTilePageView.getPageNo() == pageIndex) {
                        if (currentImageTilePageView.isForPortrait == isPortrait) {
                            imageTilePageView = currentImageTilePageView;
                            break;
                        }
                    }
                }
            }
            i++;
        }
        }

        return imageTilePageView;
    }

    /**
     * Finds a zoomed tile by page, orientation and grid origin, the key prepareImageTilesZoomed
     * uses to avoid duplicate tiles.
     */
    private ImageTilePageView getLoadedTileImageTile(int pageIndex, Boolean isPortrait, int posX, int posY) {

        ImageTilePageView imageTilePageView = null;

        synchronized (imageTiles) {
            for (ImageTilePageView currentImageTilePageView : imageTiles) {
                if (currentImageTilePageView.mode == OperatingMode.zoomed) {
                    if (currentImageTilePageView.getPageNo() == pageIndex) {
                        if (currentImageTilePageView.isForPortrait == isPortrait) {
                            if (currentImageTilePageView.posX == posX) {
                                if (currentImageTilePageView.posY == posY) {
                                    imageTilePageView = currentImageTilePageView;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return imageTilePageView;
    }

    /**
     * Covers the page at page scale with a grid of 256-pixel tiles clipped to the page. A 600 x
     * 900 page gives x at 0, 256, 512 and y at 0, 256, 512, 768: twelve tiles, the last column 88
     * wide and the last row 132 tall. Existing tiles are reused; their bitmap is reloaded only
     * when bitmaps are requested, the priority is below 2 and no load is running.
     */
    private void prepareImageTilesZoomed(ContentImage contentPage, int pageIndex, ImageTilePageView fullImage, int loadWithPriority, boolean loadBitmapWithContent) {
        Size tileSize = new Size(256, 256);
        pageRect = new Rect(0, 0, (int) (contentPage.getImageWidth() * getPageScale(contentPage)), (int) (contentPage.getImageHeight() * getPageScale(contentPage)));
        int x;
        int y = 0;
        for (x = 0; x < pageRect.width(); x += tileSize.width) {
            for (y = 0; y < pageRect.height(); y += tileSize.height) {
                ImageTilePageView imageTilePageView = getLoadedTileImageTile(pageIndex, this.currentOrientationIsPortrait, x, y);
                // A new tile is registered under the lock, then its content download is queued
                // with the requested bitmap flag.
                if (imageTilePageView == null) {
                    Rect tileRect = new Rect(x, y, x + tileSize.width, y + tileSize.height);
                    Rect rectIntersection = MiscHelpers.getRectIntersection(pageRect, tileRect);
                    ContentImageTile contentTile = contentPage.getContentImageTileSize(new Size(pageRect.width(), pageRect.height()), rectIntersection);
                    ImageTilePageView newImageTilePageView = new ImageTilePageView(contentTile, rectIntersection, this, this.currentOrientationIsPortrait, OperatingMode.zoomed, pageIndex, x, y);
                    // Finer tiles are drawn relative to their full-page tile, which is null when
                    // that page has no full-page tile yet.
                    newImageTilePageView.fullPageImageTile = fullImage;
                    newImageTilePageView.setLoadBitmapWithContent(loadBitmapWithContent);
                    synchronized (imageTiles) {
                        imageTiles.add(newImageTilePageView);
                    }
                    downloadTile_LoadThread(newImageTilePageView, loadWithPriority);
                } else {
                    if (loadBitmapWithContent) {
                        if (!imageTilePageView.IsBitmapLoaded()) {
                            if (loadWithPriority < 2) {
                                if (!imageTilePageView.isLoading) {
                                    imageTilePageView.isLoading = true;
                                    imageTilePageView.setLoadBitmapWithContent(loadBitmapWithContent);
                                    downloadTile_LoadThread(imageTilePageView, loadWithPriority);
                                }
                            }
                        }
                    }
                }
            }
        }

        // After the loops x and y hold the first multiples of 256 at or beyond the width and
        // height, 768 and 1024 for the 600 x 900 example; with zero width the outer loop never
        // runs and y stays 0.
        this.surfaceResolution = new Rect(0, 0, x, y);
    }

    /**
     * Priorities 0 and 1 go to the front of the download handler's queue, higher values to its
     * back, so visible pages are fetched before preloads.
     */
    private void downloadTile_LoadThread(final ImageTile imageTilePageView, final int loadWithPriority) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                imageTilePageView.getTile().startLoadingWithDisplayTarget(imageTilePageView, false, loadWithPriority);
            }
        };
        if (loadWithPriority < 2) {
            getReaderLibApplication().downloadThreadHandler.postAtFrontOfQueue(runnable);
        } else {
            getReaderLibApplication().downloadThreadHandler.post(runnable);
        }
    }

    /**
     * Recycles and drops every full-page, zoomed and thumbnail tile, then cancels the activity's
     * bar hide timer; itemsToRemove is empty when handed to clearPendingLevels here.
     */
    public void releaseResources() {
        itemsToRemove.clear();
        synchronized (imageTiles) {
            for (int i = imageTiles.size() - 1; i >= 0; i--) {
                ImageTilePageView imageTilePageView = imageTiles.get(i);
                imageTilePageView.recycle();
            }
            imageTiles.clear();
            getReaderLibApplication().clearPendingLevels(10, itemsToRemove);
        }
        itemsToRemove.clear();
        synchronized (imageTilesThumbs) {
            for (int key : imageTilesThumbs.keySet()) {
                ImageTile imageTile = imageTilesThumbs.get(key);
                imageTile.recycle();
            }
            imageTilesThumbs.clear();
            getReaderLibApplication().clearPendingLevels(10, itemsToRemove);
        }
        if (readerActivityBase.hideTimer != null) {
            readerActivityBase.hideTimer.cancel();
            readerActivityBase.hideTimer.purge();
            readerActivityBase.hideTimer = null;
        }
    }

    /**
     * Keeps full-page tiles within two frames of the current one, or on the current frame only
     * when removeOnlyFullPage is set, and zoomed tiles of the current frame; in full-page mode the
     * low-memory call drops zoomed tiles as well. With current frame 5, full-page tiles of frames
     * 3 to 7 survive. Each tile's frame uses its own orientation flag, and the loop runs backwards
     * so removals do not skip entries.
     */
    private void removeNotNeededTiles(boolean removeOnlyFullPage) {
        int indexOfAfterCurrentPageInFrames = pageIndexToFrame(this.currentPageIndex, this.currentOrientationIsPortrait);

        synchronized (imageTiles) {
            itemsToRemove.clear();
            for (int i = imageTiles.size() - 1; i >= 0; i--) {

                ImageTilePageView imageTilePageView = imageTiles.get(i);
                int indexOfImageTilePageViewInFrames = pageIndexToFrame(imageTilePageView.getPageNo(), imageTilePageView.isForPortrait);
                boolean needsCurrentTile = false;
                int maxIndexesFromCurrentForTiles = removeOnlyFullPage ? 0 : 2;

                if (this.mode == OperatingMode.fullPage) {
                    if ((imageTilePageView.mode == OperatingMode.fullPage) && (Math.abs(indexOfAfterCurrentPageInFrames - indexOfImageTilePageViewInFrames) <= maxIndexesFromCurrentForTiles)) {
                        needsCurrentTile = true;
                    }


                    if (removeOnlyFullPage == false) {
                        // if the page is zoomed, we prepare for page flip (keep zoomed pages for the same page)
                        if ((imageTilePageView.mode == OperatingMode.zoomed) && (indexOfAfterCurrentPageInFrames == indexOfImageTilePageViewInFrames)) {
                            needsCurrentTile = true;
                        }
                    }

                } else {
                    if ((imageTilePageView.mode == OperatingMode.fullPage) && (Math.abs(indexOfAfterCurrentPageInFrames - indexOfImageTilePageViewInFrames) <= maxIndexesFromCurrentForTiles)) {
                        needsCurrentTile = true;
                    }
                    if ((imageTilePageView.mode == OperatingMode.zoomed) && (indexOfAfterCurrentPageInFrames == indexOfImageTilePageViewInFrames)) {
                        needsCurrentTile = true;
                    }
                }

                // A dropped tile is recycled and removed, and its content is collected for one
                // clearPendingLevels call after the loop.
                if (!needsCurrentTile) {
                    imageTilePageView.recycle();
                    imageTiles.remove(imageTilePageView);
                    itemsToRemove.add(imageTilePageView.getTile());
                }
            }
            getReaderLibApplication().clearPendingLevels(10, itemsToRemove);
        }
    }

    private void removeNotNeededTiles() {
        removeNotNeededTiles(false);
    }

    /**
     * Ignored until a feed with available pages is loaded. The seek bar and thumbnail bar get the
     * paid-inclusive frame, and the thumbnail update reads seekBar.getMax, so a thumbnail bar
     * needs a seek bar. Video players of the old page are destroyed and cleared before the
     * listener hears of the change.
     */
    public void setCurrentPageIndex(int currentPageIndex) {
        if (weHaveEnclosingContent()) {
            this.currentPageIndex = currentPageIndex;
            if (seekBar != null) {
                seekBar.setProgress(pageIndexToFrame(this.currentPageIndex, currentOrientationIsPortrait, true));
            }
            if (thumbnailBar != null) {
                thumbnailBar.currentFrameNoChanged(pageIndexToFrame(this.currentPageIndex, currentOrientationIsPortrait, true), seekBar.getMax());
            }
            if (sharedVideoPlayers != null) {
                destroyVideoPlayer();
                clearVideoPlayer();
            }

            if (pageViewStateChangedListener != null)
                pageViewStateChangedListener.onCurrentPageChanged(currentPageIndex);
        }
    }

    public OnPageViewStateChangeListener getPageViewStateChangedListener() {
        return pageViewStateChangedListener;
    }

    public void setPageViewStateChangedListener(OnPageViewStateChangeListener pageViewStateChangedListener) {
        this.pageViewStateChangedListener = pageViewStateChangedListener;
    }

    /**
     * Steps back one frame with a 1200 ms animation, leaving zoom first; the bars are shown in
     * both cases.
     */
    public void prevPage() {
        if (getCurrentFrameIndex() > 0) {
            setMode(OperatingMode.fullPage);
            scrollToFrame(getCurrentFrameIndex() - 1, 1200);
        }
        readerActivityBase.showBars();
    }

    /**
     * Advances one frame, or at the last available frame opens the first locked page when the
     * issue is in preview mode.
     */
    public void nextPage() {

        int indexOfLastAvailablePageInFrames = pageIndexToFrame(indexOfLastAvailablePage(), this.currentOrientationIsPortrait);

        if (getCurrentFrameIndex() < indexOfLastAvailablePageInFrames) {
            setMode(OperatingMode.fullPage);
            scrollToFrame(getCurrentFrameIndex() + 1, 1200);
        } else {

            if (currentIssueFeed.getIssueDcsm().isInPreviewMode()) {
                userDidScrollToEndOfFreePages();
            }
        }
        readerActivityBase.showBars();
    }

    /**
     * Requires the context to be a ReaderActivityBase; the cast throws otherwise.
     */
    protected ReaderLibApplicationBase getReaderLibApplication() {
        ReaderActivityBase readerActivityBase = (ReaderActivityBase) this.context;
        return readerActivityBase.readerLibApplication;
    }

    /**
     * Reads the application through readerActivityBase rather than the context, so that field must
     * be set before any page scale is needed.
     */
    protected float getPageScale(ContentImage contentPage) {
        return this.readerActivityBase.readerLibApplication.getPageScale(contentPage, false);
    }

    public void onDownloadError(IContent content, Exception e) {
        if (e != null) {
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Runs when the lookup begun by trackEventLinkClick finishes; the identity check ignores other
     * contents. It sends one link-click event for the current page, with a category per box type
     * and a label from the content path. Article and image clear the waiting content; video and
     * audio leave it set.
     */
    public void onContentLoaded(IContent content) {
        if (content == this.contentOfLinkWaitingForEnclosingFeedsToTrack) {

            ContentImagePage page = this.currentIssueFeed.contentImageForPage(this.currentPageIndex);

            String category;
            String label;

            switch (this.boxLinkWaitingToTrack.getBoxContentType()) {
                case externalVideo: {
                    ContentVideo video = this.currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLinkWaitingToTrack.url);
                    category = "Video";
                    label = video.contentPath(video.getTitle(), "Video");
                    ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPrintPage(page, this.currentIssueFeed, category, label);
                }
                break;
                case article: {
                    category = "Article";
                    label = this.contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath();
                    ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPrintPage(page, this.currentIssueFeed, category, label);
                    contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                }
                break;
                case image: {
                    ContentArticle article = (ContentArticle) this.contentOfLinkWaitingForEnclosingFeedsToTrack;
                    String imageName = article.getGallery().imageNameForURL(boxLinkWaitingToTrack.url);
                    category = "Gallery";
                    label = this.contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath(this.contentOfLinkWaitingForEnclosingFeedsToTrack.getTitle() + "/" + imageName, "Gallery");
                    ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPrintPage(page, this.currentIssueFeed, category, label);
                    contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                }
                break;
                case externalAudio: {
                    ContentAudio audio = this.currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLinkWaitingToTrack.url);
                    category = "Audio";
                    label = audio.contentPath(audio.getTitle(), "Audio");
                    ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPrintPage(page, this.currentIssueFeed, category, label);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the existing player whose box has an equal rect, or creates one for the box URL,
     * adds its view at the box's device rect and registers it. The context must be a PageViewBase;
     * null comes back when mp4 video is disabled or creation throws.
     */
    public com.bramelin.reader.media.video.VideoPlayer InitVideoPlayer(BoxLink box) {

        if (VarsBase.enableMp4Video) {
            try {
                if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
                    for (com.bramelin.reader.media.video.VideoPlayer player : sharedVideoPlayers) {
                        if (player.box.rect.equals(box.rect)) {
                            return player;
                        }
                    }
                }
                com.bramelin.reader.media.video.VideoPlayer sharedVideoPlayer = new com.bramelin.reader.media.video.VideoPlayer(3, "Box", box.url, (PageViewBase) this.context);
                sharedVideoPlayer.AddVideoViewToContainer(box.getDeviceRect());
                sharedVideoPlayer.AddToActivity((PageViewBase) this.context);
                sharedVideoPlayers.add(sharedVideoPlayer);
                return sharedVideoPlayer;
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }

        return null;
    }

    public void Init(Context context) {
        // Set basic zoom/scroll variables
        dragPaint = new Paint();
        filteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.context = context;
        // Alpha 127 of 255 shades a touched box at about half opacity; 76 shades permanently
        // visible boxes at about 30 percent.
        boxPaint.setColor(Color.BLACK);
        boxPaint.setAlpha(127);
        permanentlyVisibleBoxPaint.setColor(Color.BLACK);
        permanentlyVisibleBoxPaint.setAlpha(76);
        // Orientation is read after the context is stored, since getIsPortrait reads it from that
        // field.
        currentOrientationIsPortrait = getIsPortrait();
        // init the scrolling peculiarities
        mScroller = new Scroller(context);

        mGestureDetector = new GestureDetector(context, new PageViewGestureDetectorListener());
        mGestureDetector.setOnDoubleTapListener(new PageViewDoubleClickListener());

        myGestureDetector = new ReaderGestureDetector(this);
    }

    /**
     * Drops full-page tiles outside the current frame and, in full-page mode, the zoomed tiles
     * too, then asks the runtime for a collection; ImageTileLoaded also calls it on
     * OutOfMemoryError.
     */
    @Override
    public void onLowMemory() {
        Log.e("MEMORY_USAGE", "########### onLowMemory ################################");
        removeNotNeededTiles(true);
        System.gc();
    }

    /**
     * Order matters: the feed is set before the seek bar maximum and page index are computed, and
     * the page index before the scroll position. scrollTo jumps without animation; tiles then load
     * for the current mode, in zoomed mode at priority 0 so bitmaps load at once.
     */
    public void LoadIssueFeed(IContent content, int initialPageNumber) {
        setCurrentIssueFeed((ContentFeed) content);

        // define the seekbar max values
        seekBarSetMax();
        setCurrentPageIndex(initialPageNumber);
        int scrollPosition = getCurrentScrollPosition();
        scrollTo(scrollPosition, startIndex);

        if (mode == OperatingMode.fullPage){
            fullPagePreloadAround_LoadThread();
        }
        else{
            prepareImageTilesZoomedForFrame_LoadThread(pageIndexToFrame(initialPageNumber, currentOrientationIsPortrait), 0);
        }
    }

    /**
     * Left edge of the current frame in scroll coordinates: an 800-pixel display at frame 3 gives
     * 2400.
     */
    public int getCurrentScrollPosition() {
        return this.getReaderLibApplication().GetAppCurrentDisplaySize().width * getCurrentFrameIndex();
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    protected int indexOfLastAvailablePage() {
        return numberOfAvailablePages() - 1;
    }

    protected int numberOfAvailablePages() {
        return this.currentIssueFeed.getIssuePagesArray_AvailableOnly().size();
    }

    /**
     * ThumbBar counts read the paid-inclusive list, PageView counts the available-only list.
     */
    public int getNoOfPages_ThumbBar() {
        int result = 0;
        if (currentIssueFeed != null) {
            result = currentIssueFeed.getIssuePagesArrayWithPaidOnly().size();
        }
        return result;
    }

    /**
     * Frames are the last page's frame plus one: six pages in landscape put page 5 in frame 3,
     * giving four frames.
     */
    public int getNoOfFrames_ThumbBar(boolean isPortrait) {
        List<ContentImagePage> pages = currentIssueFeed.getIssuePagesArrayWithPaidOnly();
        int index = pages.size() - 1;
        return pageIndexToFrame(index, isPortrait) + 1;
    }

    public int getNoOfPages_PageView() {
        return numberOfAvailablePages();
    }

    public int getNoOfFrames_PageView(boolean isPortrait) {
        int indexOfLastItem = indexOfLastAvailablePage();
        return pageIndexToFrame(indexOfLastItem, isPortrait) + 1;
    }

    /**
     * Progress runs from 0 to the frame of the last paid-inclusive page, so each seek bar step is
     * one frame.
     */
    protected void seekBarSetMax() {
        if (this.seekBar != null) {
            if (currentIssueFeed != null) {
                this.seekBar.setMax(pageIndexToFrame(getNoOfPages_ThumbBar() - 1, this.currentOrientationIsPortrait));
            }
        }
    }

    public void stopThread() {
    }

    /**
     * In full-page mode a zoom is refused while the strip rests between frames. The target is the
     * orientation's zoom limit, or 1.0 when already zoomed, so a second double tap zooms back out.
     */
    private void zoomInWithAnimation(final float midX, final float midY) {
        if (mode == OperatingMode.fullPage){
            if (getScrollX() % getReaderLibApplication().GetAppCurrentDisplaySize().width != 0) {
                return;
            }
        }
        isZooming = true;
        isAnimating = true;
        isZoomAnimating = true;
        // Runs on its own thread and redraws through postInvalidate. Each step is a factor on the
        // matrix saved in onZoomBegin. Zooming out from 2 gives stepZoom (0.5 - 1) / 50 = -0.01;
        // once the factor reaches 1 / 2, onZoom switches to full-page mode and resets the matrix.
        // Factors at or above the limit leave the matrix unchanged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                float maxZoom = zoomedPortraitPageScale;
                if (currentOrientationIsPortrait == false) {
                    maxZoom = zoomedLandscapePageScale;
                }

                if (mode != OperatingMode.fullPage) {
                    maxZoom = 1.0f;
                }

                float initialZoom = getCurrentScale();
                int steps = 50;
                float stepZoom = ((maxZoom / (initialZoom)) - 1) / steps;
                float partialStepZoom;
                onZoomBegin();
                float currentScale = 1.0f;
                // 52 steps with 5 ms sleeps, then a 250 ms pause before the final factor is
                // applied.
                for (int i = 0; i <= steps + 1; i++) {
                    currentScale = currentScale + stepZoom;
                    partialStepZoom = currentScale;
                    onZoom(partialStepZoom, partialStepZoom, midX, midY);
                    postInvalidate();
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
                onZoom(maxZoom, maxZoom, midX, midY);
                isZooming = false;
                isAnimating = false;
                isZoomAnimating = false;
                // The flags are cleared first so the onDragEnd and drag calls that follow are not
                // blocked; full-page mode then realigns the scroll to the current frame.
                onZoomEnd(0, 0);
                onDragBegin(0, 0);

                if (mode == OperatingMode.fullPage) {
                    int frameIndex = getCurrentFrameIndex();
                    scrollToFrame(frameIndex, 0);
                } else {
                    onDragEnd(0, 0);
                }
                postInvalidate(); // dispatchDraw
            }
        });
        thread.start();
    }

    /**
     * Clamps the translation of the given matrix to the display bounds and stores it in the view matrix.
     *
     * @param _matrix Touch event matrix
     */
    public void CheckTranslate(Matrix _matrix) {
        Size displaySize;
        float minXZoom, minYZoom, x, y;
        displaySize = this.getReaderLibApplication().GetAppCurrentDisplaySize();

        _matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        x = matrixValues[Matrix.MTRANS_X];
        y = matrixValues[Matrix.MTRANS_Y];

        // Keeps zoomed content covering the display: translation stays between display size times
        // (1 - scale) and 0. At width 800 and scale 2, x is held within -800 to 0.
        minXZoom = (displaySize.width) - ((displaySize.width) * scale);
        minYZoom = (displaySize.height) - (displaySize.height * scale);

        if (x < minXZoom) {
            x = minXZoom;
        } else if (x > 0) {
            x = 0;
        }

        if (y < minYZoom) {
            y = minYZoom;
        } else if (y > 0) {
            y = 0;
        }

        matrixValues[Matrix.MTRANS_X] = x;
        matrixValues[Matrix.MTRANS_Y] = y;
        this.matrix.setValues(matrixValues);
    }

    private void setCurrentIssueFeed(ContentFeed currentIssueFeed) {
        this.currentIssueFeed = currentIssueFeed;
    }

    /**
     * A successful load redraws from whichever thread reports it; a failure whose cause is
     * OutOfMemoryError prunes tiles. A failed load must pass an exception, since its cause is
     * read.
     */
    @Override
    public void ImageTileLoaded(ImageTile imageTile, boolean loaded, Exception e) {
        if (loaded == true) {
            postInvalidate();
        } else {
            if (e.getCause() != null) {
                if (e.getCause().getClass() == OutOfMemoryError.class) {
                    Log.d("MEMORY_USAGE", "___ImageTileLoaded___");
                    onLowMemory();
                }
            }
        }
    }

    /**
     * Any orientation other than landscape, undefined included, counts as portrait.
     */
    private Boolean getIsPortrait() {
        int rotation = context.getResources().getConfiguration().orientation;
        return rotation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The canvas matrix already holds the scroll offset among its transforms; the pan-and-zoom
     * matrix is appended so tiles and boxes draw in layout coordinates. Video player views are
     * repositioned on each draw to follow the page.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        Matrix currentMatrix = canvas.getMatrix();
        currentMatrix.postConcat(matrix);
        canvas.setMatrix(currentMatrix);

        if (mode == OperatingMode.fullPage) {
            drawFullPage(canvas);
        } else {
            drawTiles(canvas);
        }
        drawBoxes(canvas, null);
        updateVideoPlayerPosition();
    }

    /**
     * Unfiltered drawing while anything moves, filtered drawing once all four flags are clear.
     */
    private Paint getBitmapDrawingPaint() {
        if (!isDragging && !isZooming && !isAnimating && !isZoomAnimating) {
            return filteredPaint;
        }
        return dragPaint;
    }

    /**
     * Draws loaded tiles of the current orientation whose mode equals the view's, so full-page
     * mode shows full-page tiles and the canvas clips those off screen. Permanently visible boxes
     * go on top of each tile.
     */
    private void drawFullPage(Canvas canvas) {
        Paint paintPtr = getBitmapDrawingPaint();
        synchronized (imageTiles) {
            for (ImageTilePageView imageTile : imageTiles) {
                if (imageTile.IsBitmapLoaded()) {
                    if (imageTile.isForPortrait == this.currentOrientationIsPortrait) {
                        if (imageTile.mode == mode)
                        {
                            tileMatrix.reset();
                            imageTile.DrawOnCanvas(canvas, paintPtr, tileMatrix);
                            drawTilePermanentlyVisibleBoxes(canvas, imageTile);
                        }
                    }
                }
            }
        }
    }

    /**
     * Zoomed drawing in three passes over the current frame: full-page tiles as a backdrop, then
     * finer tiles when the zoom limits differ from 1 and nothing is moving, then permanently
     * visible boxes on top.
     */
    private void drawTiles(Canvas canvas) {

        Paint paintPtr = getBitmapDrawingPaint();
        Matrix concatenatedMatrix = new Matrix();
        concatenatedMatrix.postConcat(this.matrix);
        float[] values = new float[9];
        concatenatedMatrix.getValues(values);
        int frameIndex = pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait);
        synchronized (imageTiles) {

            for (ImageTilePageView imageTile : imageTiles) {
                if (imageTile.IsBitmapLoaded()) {
                    if (imageTile.mode == OperatingMode.fullPage) {
                        if (pageIndexToFrame(imageTile.getPageNo(), currentOrientationIsPortrait) == frameIndex) {
                            if (imageTile.isForPortrait == this.currentOrientationIsPortrait) {
                                tileMatrix.reset();
                                imageTile.DrawOnCanvas(canvas, paintPtr, tileMatrix);
                            }
                        }
                    }
                }
            }

            // Both limits must differ from 1; otherwise the enlarged full-page bitmap is all that
            // shows.
            boolean weHaveDifferentScaleThan1 = (this.zoomedPortraitPageScale != 1) && (this.zoomedLandscapePageScale != 1);

            if (weHaveDifferentScaleThan1) {
                if (isDragging == false) {
                    if (isZooming == false) {
                        if (isAnimating == false) {

                            // Finer tiles are in page-scale pixels while the full-page tile is in
                            // fitted pixels; dividing by the zoom limit converts between them.
                            // With limit 1.25 a tile at x 512 lands 409.6 pixels into its
                            // full-page tile.
                            float imageTileScale = 1;
                            if (currentOrientationIsPortrait == false) {
                                imageTileScale = 1 / zoomedLandscapePageScale;
                            } else {
                                imageTileScale = 1 / zoomedPortraitPageScale;
                            }

                            for (ImageTilePageView imageTile : imageTiles) {
                                if (imageTile.IsBitmapLoaded()) {
                                    if (imageTile.mode == OperatingMode.zoomed) {
                                        if (pageIndexToFrame(imageTile.getPageNo(), currentOrientationIsPortrait) == frameIndex) {
                                            if (imageTile.isForPortrait == this.currentOrientationIsPortrait) {
                                                tileMatrix.reset();
                                                tileMatrix.postScale(imageTileScale, imageTileScale);
                                                imageTile.DrawOnCanvas(canvas, paintPtr, tileMatrix);
                                            }
                                        }
                                    }
                                } else {
                                    // A tile whose content has arrived but whose bitmap has not is
                                    // queued once, marked by isLoading, so later draws do not
                                    // queue it again. The visibility test runs on the pre-download
                                    // thread with the matrix values captured at this draw.
                                    if (imageTile.IsContentLoaded()) {
                                        if (!imageTile.isLoading) {
                                            imageTile.isLoading = true;
                                            final float tilesScale = imageTileScale;
                                            final ImageTilePageView tile = imageTile;
                                            final Canvas c = canvas;
                                            // load visible tiles first, the rest with a lower priority
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isTileOnScreen(tile, c.getHeight(), c.getWidth(), tilesScale, values) == true) {
                                                        tile.setLoadBitmapWithContent(true);
                                                        downloadTile_LoadThread(tile, 0);
                                                    } else {
                                                        tile.setLoadBitmapWithContent(true);
                                                        downloadTile_LoadThread(tile, 2);
                                                    }
                                                }
                                            };
                                            getReaderLibApplication().preDownloadThreadHandler.postAtFrontOfQueue(runnable);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxes are drawn last so the finer tiles do not cover them.
            for (ImageTilePageView imageTile : imageTiles) {
                if (imageTile.IsBitmapLoaded()) {
                    if (imageTile.mode == OperatingMode.fullPage) {
                        if (pageIndexToFrame(imageTile.getPageNo(), currentOrientationIsPortrait) == frameIndex) {
                            if (imageTile.isForPortrait == this.currentOrientationIsPortrait) {
                                drawTilePermanentlyVisibleBoxes(canvas, imageTile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Estimates the visible region in zoomed-tile coordinates from the captured matrix and
     * intersects it with the tile's rect; tiles without a full-page tile count as off screen. In
     * landscape the surface width is doubled and right pages, as landscapeIsRightPage sees them,
     * move one grid width over, because each page's zoomed rects start at 0.
     */
    private boolean isTileOnScreen(ImageTilePageView tile, int height, int width, float scale, float[] values) {
        if (tile.fullPageImageTile == null) {
            return false;
        }
        RectF surfaceRect = new RectF();
        if (this.surfaceResolution != null) {
            surfaceRect = new RectF(this.surfaceResolution);
            if (tile.isForPortrait == false) {
                surfaceRect.right = 2 * surfaceRect.right;
            }
        }
        float surfaceHeight = surfaceRect.height() / values[Matrix.MSCALE_Y];
        float surfaceWidth = surfaceRect.width() / values[Matrix.MSCALE_X];
        float l = values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X];
        float screenLeft = l / scale * -1;
        float t = values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y];
        float screenTop = t / scale * -1;
        // The full-page tile's position relative to the current scroll, in zoomed units, shifts
        // the visible region into the page's own coordinates.
        float transOnX = (tile.fullPageImageTile.getRect().left - getScrollX()) / values[Matrix.MSCALE_X];
        screenLeft = screenLeft - transOnX;
        RectF controlRect = new RectF(tile.getRect());
        if (tile.isForPortrait == false) {
            if (landscapeIsRightPage(tile.getPageNo(), 0)) {
                controlRect.left = controlRect.left + (float) this.surfaceResolution.width();
                controlRect.right = controlRect.right + (float) this.surfaceResolution.width();
            }
        }

        RectF rect = new RectF(screenLeft, screenTop, screenLeft + surfaceWidth + transOnX, screenTop + surfaceHeight);

        return rect.intersect(controlRect);
    }

    /**
     * Reads the x scale of the pan-and-zoom matrix, which setMode resets to 1 on entering
     * full-page mode.
     */
    private float getCurrentScale() {
        synchronized (matrixValues) {
            this.matrix.getValues(matrixValues);
            return matrixValues[Matrix.MSCALE_X];
        }
    }

    /**
     * Both detectors see every event, ReaderGestureDetector first. A consumed GestureDetector
     * event returns true, otherwise the drag-and-zoom detector's answer is returned. Long press is
     * re-enabled on each event because onDoubleTap turns it off.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean uiEnabled = myGestureDetector.onTouch(event);
        mGestureDetector.setIsLongpressEnabled(true);
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return uiEnabled;
    }

    /**
     * Handles confirmed single taps on link boxes and screen edges, and double taps on article and
     * image boxes or for zooming.
     */
    private class PageViewDoubleClickListener implements GestureDetector.OnDoubleTapListener {

        /**
         * Follows the first single-tap box under the tap, in the page's box order; a followed link
         * returns false. Other taps hide the bars and act by position: the left 12 percent flips
         * back, the right 12 percent flips forward or enters preview, the middle shows the bars.
         * On a 1000-pixel display x below 120 or above 880 is an edge.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = false;
            ArrayList<BoxLink> currentBoxes;
            BoxLink linkToFollow;

            currentBoxes = getBoxesForTopPoint(e.getX(), e.getY());

            linkToFollow = null;
            if (currentBoxes != null) {
                for (BoxLink currentBox : currentBoxes) {

                    if (BoxLink.IsSingleTapBoxType(currentBox.getBoxContentType())) {
                        linkToFollow = currentBox;
                        break;
                    }
                }
            }

            if (linkToFollow != null) {
                AnalyticsManager am = ReaderLibApplicationBase.getInstance().analyticsManager;
                ContentImagePage page = currentIssueFeed.contentImageForPage(currentPageIndex);
                switch (linkToFollow.getBoxContentType()) {
                    case printPage:
                        // Print-page links jump through a transition; the view reloads only when
                        // the target is in the available list, so a locked target leaves the page
                        // as it is.
                        ContentImagePage pageToJumpTo = currentIssueFeed.getIssueDcsm().getContentImagePage(linkToFollow.url);
                        TransitionTarget targetForPrintPage = new TransitionTarget(pageToJumpTo);
                        TransitionHelper transitionHelperToPrintPage = new TransitionHelper(readerActivityBase, targetForPrintPage, false);
                        transitionHelperToPrintPage.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                            @Override
                            public void onWillOpenTarget() {
                                int newIndex = currentIssueFeed.getIssuePagesArray_AvailableOnly().indexOf(pageToJumpTo);
                                if (newIndex > -1) {
                                    ReaderLibApplicationBase.getInstance().currentPage = newIndex;
                                    setMode(OperatingMode.fullPage);
                                    LoadIssueFeed(currentIssueFeed, newIndex);
                                    am.trackEventLinkClickOnPrintPage(page, currentIssueFeed, "Print page", pageToJumpTo.getTitle());
                                }
                            }

                            @Override
                            public void onWillCancel() {

                            }
                        });
                        transitionHelperToPrintPage.go();
                        result = true;
                        break;
                    case externalUrl:
                        getReaderLibApplication().currentPage = getCurrentPageIndex();
                        String prefix = "http://";
                        String url = null;
                        try {
                            url = linkToFollow.url;
                            if (!url.toLowerCase().startsWith(prefix) && !url.toLowerCase().startsWith("https://")) {
                                url = prefix + url;
                            }
                            ReaderLibApplicationBase.showBrowserActivityWithURL(url, getContext());
                            result = true;
                            am.trackEventLinkClickOnPrintPage(page, currentIssueFeed, "Hyperlink", url);
                        } catch (Exception ex) {
                        }
                        break;
                    case externalTel:
                        try {
                            // Calls are placed only where the application reports support; a bare
                            // number gets the tel: scheme.
                            if (getReaderLibApplication().isPhoneCallLinkSupported()) {
                                url = linkToFollow.url;
                                if (!url.startsWith("tel:")) {
                                    url = "tel:" + url;
                                }
                                getReaderLibApplication().currentPage = getCurrentPageIndex();
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse(url));
                                context.startActivity(callIntent);
                                result = true;
                                am.trackEventLinkClickOnPrintPage(page, currentIssueFeed, "Call", url);
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case externalEmail:
                        try {
                            getReaderLibApplication().currentPage = getCurrentPageIndex();
                            url = "mailto:";
                            // The address is trimmed and given the mailto: scheme when missing;
                            // only its recipient is passed into the chooser intent.
                            String mailTo = linkToFollow.url.trim();
                            if (!mailTo.toLowerCase().startsWith(url)) {
                                mailTo = url + mailTo;
                            }
                            MailTo mt = MailTo.parse(mailTo);
                            Intent emailIntent = getReaderLibApplication().createEmailIntent();
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                            emailIntent = getReaderLibApplication().createEmailChooserIntent(emailIntent);
                            context.startActivity(emailIntent);
                            result = true;
                            am.trackEventLinkClickOnPrintPage(page, currentIssueFeed, "Email", mailTo);
                        } catch (Exception ex) {
                        }
                        break;
                    case externalVideo:
                        // mp4 links play inside the page and keep result false, so the tap also
                        // reaches the edge and bar handling; other video links open the article
                        // web view in video mode.
                        if (linkToFollow.url.endsWith(".mp4")) {
                            ((PageViewBase) context).readerLibApplication.currentBox = linkToFollow;
                            ((PageViewBase) context).readerLibApplication.isPlay = true;
                            playMp4VideoInBox(linkToFollow);
                            result = false;
                        } else {
                            ContentVideo video = currentIssueFeed.getIssueDcsm().getContentExternalVideo(linkToFollow.url);
                            getReaderLibApplication().currentSelectedArticle = video;
                            getReaderLibApplication().currentSelectedFeed = currentIssueFeed;

                            Intent intent = new Intent();
                            intent.putExtra("displayVideoArticle", true);
                            intent.setClass(getContext(), getReaderLibApplication().getArticleWebViewClass());
                            ((Activity) getContext()).startActivity(intent);
                            result = true;
                        }
                        trackEventLinkClick(linkToFollow);
                        break;
                    case externalAudio:
                        ContentAudio audio = currentIssueFeed.getIssueDcsm().getContentExternalAudio(linkToFollow.url);
                        readerActivityBase.PlayContentAudio(audio);
                        trackEventLinkClick(linkToFollow);
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
            }

            // A followed link ends the tap here with false.
            if (result) {
                return false;
            }

            float screenWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
            // hide the bars

            if (readerActivityBase.topBar != null) {
                readerActivityBase.topBar.setVisibility(View.INVISIBLE);
            }
            if (readerActivityBase.bottomBar != null) {
                readerActivityBase.bottomBar.setVisibility(View.INVISIBLE);
            }

            // 12 percent of the display width on each side acts as a page-turn zone.
            if (e.getX() < screenWidth * 0.12f) {
                if (!isAnimating && !isZoomAnimating) {
                    int previousFrameIndex = getCurrentFrameIndex() - 1;
                    if (previousFrameIndex >= 0) {

                        if (mode == OperatingMode.zoomed) {
                            // switch back to full page mode so the page can scroll
                            setMode(OperatingMode.fullPage);
                        }

                        // An 11-pixel nudge in the flip direction; isZoomAnimating then blocks
                        // user drags until computeScroll settles on the new frame.
                        onDragBegin(0, 0);
                        onDrag(11, 0);
                        isZoomAnimating = true;

                        scrollToFrame(previousFrameIndex, 1200);
                    }
                }
            } else if (e.getX() > screenWidth * 0.88f) {


                if (!isAnimating && !isZoomAnimating) {

                    int nextFrameIndexAfterDrag = getCurrentFrameIndex() + 1;
                    // Frames beyond the last available one fall through to the preview check
                    // below.
                    if (nextFrameIndexAfterDrag < getNoOfFrames_PageView(currentOrientationIsPortrait)) {

                        if (mode == OperatingMode.zoomed) {
                            // switch back to full page mode so the page can scroll
                            setMode(OperatingMode.fullPage);
                        }

                        onDragBegin(0, 0);
                        onDrag(-11, 0);
                        isZoomAnimating = true;

                        scrollToFrame(nextFrameIndexAfterDrag, 1200);

                        return true;
                    }
                }

                // in preview mode, jump to the first locked page

                if (currentIssueFeed != null) {


                    if (currentIssueFeed.getIssueDcsm().isInPreviewMode()) {
                        userDidScrollToEndOfFreePages();
                    }
                }

            } else {
                readerActivityBase.showBars();
            }

            return true;
        }

        /**
         * Long press is disabled first so holding the second tap does not also zoom. A double-tap
         * box under the tap is opened and returns true without zooming; otherwise the view zooms
         * around the tap unless an animation or zoom is running.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            mGestureDetector.setIsLongpressEnabled(false);
            ArrayList<BoxLink> currentBoxes = getBoxesForTopPoint(e.getX(), e.getY());
            if (currentBoxes != null) {
                BoxLink linkToFollow = null;
                for (BoxLink currentBox : currentBoxes) {
                    if (BoxLink.IsDoubleTapBoxType(currentBox.getBoxContentType())) {
                        linkToFollow = currentBox;
                        break;
                    }
                }

                if (linkToFollow != null) {
                    switch (linkToFollow.getBoxContentType()) {
                        case article:
                            // Articles open through an animated transition; the selected article
                            // and feed are set and the click tracked just before the target opens.
                            final ContentArticle articleToLoad = currentIssueFeed.getIssueDcsm().getContentArticle(linkToFollow.url);
                            Intent articleIntent = new Intent();
                            articleIntent.setClass(getContext(), getReaderLibApplication().getArticleWebViewClass());
                            TransitionTarget targetForArticle = new TransitionTarget(articleToLoad, articleIntent);
                            TransitionHelper transitionHelperForArticle = new TransitionHelper(readerActivityBase, targetForArticle, true);
                            final BoxLink targetBox = linkToFollow;
                            transitionHelperForArticle.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                                @Override
                                public void onWillOpenTarget() {
                                    if (getReaderLibApplication().clickHolder != null) {
                                        getReaderLibApplication().clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
                                    }
                                    getReaderLibApplication().currentSelectedArticle = articleToLoad;
                                    getReaderLibApplication().currentSelectedFeed = currentIssueFeed;
                                    trackEventLinkClick(targetBox);
                                }

                                @Override
                                public void onWillCancel() {

                                }
                            });
                            transitionHelperForArticle.go();
                            return true;
                        case image:
                            // Images open the gallery only when their extra data names an article;
                            // a missing key throws JSONException, which is printed, and the tap
                            // still counts as handled.
                            ContentImage image = currentIssueFeed.getIssueDcsm().getContentImage(linkToFollow.url);
                            image.syncContentObjectWithDatabase();
                            JSONObject extra = image.getExtraData();
                            String articleUrl = null;
                            try {
                                if (extra != null) {
                                    articleUrl = extra.getString("articleUrl");
                                    if (articleUrl != null) {
                                        ReaderLibApplicationBase reader = getReaderLibApplication();
                                        reader.currentSelectedIssue = currentIssueFeed;
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(), reader.getGalleryClass());
                                        intent.putExtra("DEFAULT_ITEM_URL", linkToFollow.url);
                                        intent.putExtra("ARTICLE_URL", articleUrl);
                                        readerActivityBase.startActivity(intent);
                                        trackEventLinkClick(linkToFollow);
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            return true;
                        default:
                            return true;
                    }
                }
            }
            if (isAnimating == false && isZooming == false) {
                zoomInWithAnimation(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            return false;
        }
    }

    /**
     * Reads the new orientation, drops any zoom and reloads the feed at the same page, so frames,
     * scroll position and tiles are rebuilt for the new display size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        currentOrientationIsPortrait = getIsPortrait();

        // resize the pageView on orientationChanged
        setMode(OperatingMode.fullPage);
        LoadIssueFeed(currentIssueFeed, currentPageIndex);

        invalidate(); // onDraw event
    }

    /**
     * No child views are laid out; the page content is drawn in dispatchDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Applies the scroller while it runs. Once it stops in full-page mode on a frame boundary that
     * differs from the last preloaded frame, it queues zoomed tiles at priority 3, ends the
     * edge-tap lock and starts autoplay boxes; a stop between frames does nothing.
     */
    @Override
    public void computeScroll() {

        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        } else {
            if (mode == OperatingMode.fullPage) {
                int pageWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
                if (getScrollX() % pageWidth == 0) {
                    if (preloadImageTilesZoomedForFrame_LastFrameIndex != getCurrentFrameIndex()) {
                        preloadImageTilesZoomedForFrame_LastFrameIndex = getCurrentFrameIndex();
                        prepareImageTilesZoomedForFrame_LoadThread(getCurrentFrameIndex(), 3);
                        isZoomAnimating = false;
                        invalidate();
                        handleAutoplayAudioAndVideoBoxes();
                    }
                }
            }
        }
    }

    /**
     * Prunes tiles, then tiles each page of the frame. Priority above 1 is posted with a 400 ms
     * delay, otherwise at the queue front; bitmaps load with content only at priority 0. A page
     * index outside the list is skipped.
     */
    protected void prepareImageTilesZoomedForFrame_LoadThread(final int frameIndex, final int loadWithPriority) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeNotNeededTiles();

                if (weHaveEnclosingContent()) {

                    int[] pageIndexesForFrame = getPagesNoForFrameNo(frameIndex, currentOrientationIsPortrait);
                    for (int pageIndex : pageIndexesForFrame) {
                        try {
                            ContentImage pageContent = availableItemForEnclosingContent(currentIssueFeed, pageIndex);
                            ImageTilePageView fullImageTile = getLoadedFullImageTile(pageIndex, currentOrientationIsPortrait);
                            boolean loadBitmapWithContent = (loadWithPriority == 0);
                            prepareImageTilesZoomed(pageContent, pageIndex, fullImageTile, loadWithPriority, loadBitmapWithContent);
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                }
            }
        };
        if (loadWithPriority > 1) {
            getReaderLibApplication().preDownloadThreadHandler.postDelayed(runnable, 400);
        } else {
            getReaderLibApplication().preDownloadThreadHandler.postAtFrontOfQueue(runnable);
        }
    }

    /**
     * Fills result with up to two thumbnails for a frame of the paid-inclusive list, clearing both
     * slots first, so result needs room for two. Frames outside 0 to the last frame return false.
     * Missing thumbnails are created at priority 0 with bitmaps; loaded contents still without a
     * bitmap get one queued. Locked pages are flagged.
     */
    @Override
    public boolean getThumbsForFrame(int frameIndex, boolean isPortrait, ImageTile[] result) {
        for (int i = 0; i < 2; i++) {
            result[i] = null;
        }
        int maxFrames = pageIndexToFrame(getNoOfPages_ThumbBar() - 1, isPortrait);
        if (frameIndex < 0 || frameIndex > maxFrames) {
            return false;
        } else {
            int[] pageIndexesToShow = new int[]{frameIndex};
            if (isPortrait == false) {
                int pagesCount = getNoOfPages_ThumbBar();
                pageIndexesToShow = landscapeGetPagesForFrame(frameIndex, pagesCount);
            }
            for (int i = 0; i < pageIndexesToShow.length; i++) {
                int pageIndex = pageIndexesToShow[i];
                ImageTile imageTile = null;

                if (imageTilesThumbs.containsKey(pageIndex)) {
                    imageTile = imageTilesThumbs.get(pageIndex);
                }
                if (imageTile == null) {
                    imageTile = prepareImageTileThumb(currentIssueFeed, pageIndex, 0, true);
                } else {
                    if (imageTile.IsContentLoaded()) {
                        if (imageTile.IsBitmapLoaded() == false) {
                            imageTile.setLoadBitmapWithContent(true);
                            downloadTile_LoadThread(imageTile, 0);
                        }
                    }
                }

                ContentImagePage page = currentIssueFeed.getIssuePagesArrayWithPaidOnly().get(pageIndex);
                imageTile.setForPaidOnlyPage(page.isLocked());
                result[i] = imageTile;
            }
            return true;
        }
    }

    /**
     * Queues one task at the back of the pre-download handler that requests every page's thumbnail
     * content at priority 4, leaving bitmap decoding to getThumbsForFrame.
     */
    public void preloadImageTileThumbs_LoadThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean loadBitmapWithContent = false;

                for (int i = 0; i < getNoOfPages_ThumbBar(); i++) {
                    prepareImageTileThumb(currentIssueFeed, i, 4, loadBitmapWithContent);
                }
            }
        };
        getReaderLibApplication().preDownloadThreadHandler.post(runnable);
    }

    /**
     * Creates and queues a thumbnail for a page of the paid-inclusive list, or returns the
     * existing one. It fits the page's original size inside the thumbnail bar's slot, or the
     * default thumbnail size when no bar or slot size is set.
     */
    private ImageTile prepareImageTileThumb(ContentFeed issue, int pageIndex, int loadWithPriority, boolean loadBitmapWithContent) {
        ImageTile imageTile = null;

        if (!imageTilesThumbs.containsKey(pageIndex)) {
            ContentImagePage page = issue.getIssuePagesArrayWithPaidOnly().get(pageIndex);
            Size navigatorSize = thumbnailBar != null && thumbnailBar.getThumbSize() != null ? thumbnailBar.getThumbSize() : new Size(VarsBase.PageView_ThumbnailBar_ImageWidth, VarsBase.PageView_ThumbnailBar_ImageHeight);
            Size aspectFitSize = MiscHelpers.GetAspectFitSize(page.getOriginalPageSize(), navigatorSize);
            ContentImageTile tile = page.getContentImageTileSize(aspectFitSize);

            imageTile = new ImageTile(tile, null, pageIndex, this, this);
            synchronized (imageTilesThumbs) {
                imageTilesThumbs.put(pageIndex, imageTile);
            }
            imageTile.setLoadBitmapWithContent(loadBitmapWithContent);
            downloadTile_LoadThread(imageTile, loadWithPriority);
        } else {
            imageTile = imageTilesThumbs.get(pageIndex);
        }

        return imageTile;
    }

    /**
     * Switching to full-page resets both matrices to identity, dropping any zoom or pan; switching
     * to zoomed keeps the current matrix.
     */
    protected void setMode(OperatingMode mode) {
        if (this.mode != mode) {
            this.mode = mode;
            if (mode == OperatingMode.fullPage) {
                this.savedMatrix.reset();
                this.matrix.set(this.savedMatrix);
            }
        }
    }

    // Respond to gestures

    public void onDragBegin(float x, float y) {
        // Ignored during an edge-tap flip or zoom animation. Records the scroll and matrix
        // baselines, stops a running scroll and tears down the video players.
        if (!isZoomAnimating) {
            isDragging = true;
            scrollOnBegin = getScrollX();
            this.savedMatrix.set(this.matrix);
            mScroller.abortAnimation();
            destroyVideoPlayer();
            if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
                for (com.bramelin.reader.media.video.VideoPlayer sharedVideoPlayer : sharedVideoPlayers) {
                    sharedVideoPlayer.getPlayer().getPlayerControl().pause();
                }
            }
            clearVideoPlayer();
        }
    }

    /**
     * dx and dy are totals since onDragBegin: full-page mode sets scrollX to the starting value
     * minus dx, zoomed mode translates the saved matrix and clamps it.
     */
    @Override
    public void onDrag(float dx, float dy) {
        if (!isZoomAnimating) {
            isDragging = true;
            if (mode == OperatingMode.fullPage) {
                float deltaX = -dx;
                int newX = scrollOnBegin + (int) (deltaX);
                scrollTo(newX, 0);
            } else {
                this.matrix.set(this.savedMatrix);
                this.matrix.postTranslate(dx, dy);
                CheckTranslate(this.matrix);
            }
        }
    }

    /**
     * isZooming is set before onDragEnd so it snaps the strip to the current frame instead of
     * judging a drag; the matrix is then saved as the zoom baseline.
     */
    @Override
    public void onZoomBegin() {
        isZooming = true;
        Matrix matrix1 = this.matrix;
        onDragEnd(2.0f, 5.0f);
        this.savedMatrix.set(this.matrix);
    }

    /**
     * scaleX is a factor on the saved baseline, and the total scale is kept above 1 and below the
     * orientation's limit. With saved scale 1.5 and limit 2: 1.2 zooms to 1.8, 0.6 drops to
     * full-page mode, 1.4 leaves the matrix unchanged. The x factor is used for both axes.
     */
    @Override
    public void onZoom(float scaleX, float scaleY, float focusX, float focusY) {
        isZooming = true;
        this.savedMatrix.getValues(matrixValues);
        float scale = matrixValues[0];
        float minZoom = 1 / scale;
        float maxZoom = (currentOrientationIsPortrait ? zoomedPortraitPageScale : zoomedLandscapePageScale) / scale;

        if (scaleX < maxZoom) {
            if (scaleX <= minZoom) {
                setMode(OperatingMode.fullPage);
            } else {
                setMode(OperatingMode.zoomed);
                if (scaleX > maxZoom)
                    scaleX = maxZoom;
                this.matrix.set(this.savedMatrix);
                this.matrix.postScale(scaleX, scaleX, focusX, focusY);
                CheckTranslate(this.matrix);
            }
        }
    }

    /**
     * In full-page mode the strip snaps to a frame: more than 10 pixels off the current frame's
     * edge moves one frame in the drag direction, else it returns. Width 800 at frame 2 (offset
     * 1600): scrollX 1550 goes to frame 1, 1595 stays.
     */
    @Override
    public void onDragEnd(float x, float y) {
        if (!isZooming) {
            if (!isZoomAnimating) {
                if (isDragging) {
                    isDragging = false;
                    if (mode == OperatingMode.fullPage) {
                        int pageWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
                        int curX = getScrollX();
                        int currentFrame = getCurrentFrameIndex();
                        int currentFrameOffsetX = pageWidth * currentFrame;
                        int diffX = Math.abs(currentFrameOffsetX - curX);
                        int frameIndex = currentFrame;
                        if (diffX > 10)
                        {
                            if (curX < currentFrameOffsetX) {
                                frameIndex = currentFrame - 1;
                            } else {
                                frameIndex = currentFrame + 1;
                            }
                        }
                        scrollToFrame(frameIndex, 0);
                    } else {
                        // In zoomed mode the drag has already moved the matrix, so only a redraw
                        // is needed.
                        postInvalidate();
                    }
                }
            }
        } else {
            // onZoomBegin reaches this branch, aligning the strip to the current frame before
            // zooming.
            scrollToFrame(getCurrentFrameIndex(), 0);
        }
    }

    /**
     * A zoom that ends zoomed loads the current frame's finer tiles with bitmaps at priority 0;
     * one that ends in full-page mode snaps to the frame and preloads neighbours.
     */
    @Override
    public void onZoomEnd(float x, float y) {
        isZooming = false;
        isDragging = false;
        if (mode == OperatingMode.zoomed) {
            prepareImageTilesZoomedForFrame_LoadThread(pageIndexToFrame(currentPageIndex, currentOrientationIsPortrait), 0);
            postInvalidate();
        } else {
            onDragEnd(0, 0);
            fullPagePreloadAround_LoadThread();
            postInvalidate();
            int frameIndex = getCurrentFrameIndex();
            scrollToFrame(frameIndex, 0);
        }
    }

    public void onSingleTapConfirmed(float x, float y) {
    }

    /**
     * Clamps the target to frame 0, or, past the last available frame, stays on the current frame
     * and opens the first locked page. The scroll starts from the current scrollX.
     */
    public void scrollToFrame(int frameIndex, int duration) {
        int currentFrameIndex = getCurrentFrameIndex();
        int pageWidth = getReaderLibApplication().GetAppCurrentDisplaySize().width;
        Util.getNavigationBarKindleRightSideWidth(readerActivityBase);
        int curX = getScrollX();

        if (frameIndex < 0) {
            frameIndex = 0;
        } else {
            int indexOfLastAvailablePageInFrames = pageIndexToFrame(indexOfLastAvailablePage(), this.currentOrientationIsPortrait);
            if (frameIndex > indexOfLastAvailablePageInFrames) {
                userDidScrollToEndOfFreePages();
                frameIndex = currentFrameIndex;
            }
        }

        // From scrollX 1650 to frame 1 on an 800-pixel display, dx is -850 and the default
        // duration 850 ms.
        int newX = pageWidth * frameIndex;
        int dx = newX - curX;
        // without an explicit duration, scroll one millisecond per pixel
        if (duration == 0) {
            duration = Math.abs(dx);
        }

        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);

        // Only a frame change moves currentPageIndex to the target's first page, right away before
        // the animation ends, and preloads; a snap back to the same frame loads nothing.
        if (currentFrameIndex != frameIndex) {
            int pageIndex = frameIndexToPageIndex(frameIndex, currentOrientationIsPortrait);
            setCurrentPageIndex(pageIndex);
            fullPagePreloadAround_LoadThread();
        }
    }

    public void onTouchEventHandled() {
        invalidate();
    }

    /**
     * Finds the first locked page in the paid-inclusive list and transitions to it; the view
     * reloads there only if that page is in the available list. Without a locked page nothing
     * happens.
     */
    public void userDidScrollToEndOfFreePages() {

        ContentImagePage showMorePage = null;

        for (ContentImagePage page : currentIssueFeed.getIssuePagesArrayWithPaidOnly()) {
            if (page.isLocked() == true) {
                showMorePage = page;
                break;
            }
        }
        if (showMorePage != null) {
            TransitionHelper transitionHelperForPage = new TransitionHelper(readerActivityBase, showMorePage, false);
            final ContentImagePage showMore = showMorePage;
            transitionHelperForPage.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                @Override
                public void onWillOpenTarget() {
                    int newIndex = currentIssueFeed.getIssuePagesArray_AvailableOnly().indexOf(showMore);
                    if (newIndex > -1) {
                        ReaderLibApplicationBase.getInstance().currentPage = newIndex;
                        setMode(OperatingMode.fullPage);
                        LoadIssueFeed(currentIssueFeed, newIndex);
                    }
                }

                @Override
                public void onWillCancel() {

                }
            });
            transitionHelperForPage.go();
        }
    }

    /**
     * Opens the article the application finds for the current frame's boxes, or the whole selected
     * issue when none is found; it reads the application's currentSelectedIssue, not
     * currentIssueFeed.
     */
    public void openWebView() {
        final ContentArticle articleToOpen = ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueDcsm().getArticleForPrintPage(this.getBoxsForCurrentPage());
        final Intent intent = new Intent();
        intent.setClass(getContext(), getReaderLibApplication().getArticleWebViewClass());
        TransitionTarget targetForIssue = null;
        if (articleToOpen == null) {
            targetForIssue = new TransitionTarget(ReaderLibApplicationBase.getInstance().currentSelectedIssue, intent);
        } else {
            targetForIssue = new TransitionTarget(articleToOpen, intent);
        }

        TransitionHelper transitionHelperForIssue = new TransitionHelper(readerActivityBase, targetForIssue, true);
        transitionHelperForIssue.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
            @Override
            public void onWillOpenTarget() {
                getReaderLibApplication().currentSelectedArticle = articleToOpen;
                getReaderLibApplication().currentSelectedFeed = currentIssueFeed;
            }

            @Override
            public void onWillCancel() {

            }
        });
        transitionHelperForIssue.go();
    }

    /**
     * Clearing the point stops the box highlight on the next draw.
     */
    public void onTouchUp(float x, float y) {
        touchPoint = null;
    }

    /**
     * A tile tagged with mode, orientation and grid origin. Full-page tiles carry rects in scroll
     * coordinates and their permanently visible boxes; zoomed tiles carry rects in page-scale
     * pixels and a link to the full-page tile they sit on.
     */
    public class ImageTilePageView extends ImageTile implements IDownloadedContentLoader {

        protected OperatingMode mode;
        protected ImageTilePageView fullPageImageTile;
        protected Boolean isForPortrait;
        protected int posX;
        protected int posY;
        public ArrayList<PermanentlyVisibleLinkBox> boxes;

        /**
         * Leaves mode, orientation and rect unset, so the lookups that compare mode do not match
         * it.
         */
        public ImageTilePageView(ContentImageTile tileContent, ImageTileOnLoadedListener onDone, int pageNo) {
            super(tileContent, null, pageNo, onDone, PageView.this);
        }

        public ImageTilePageView(ContentImageTile tileContent, Rect rect, ImageTileOnLoadedListener onDone, Boolean isForPortrait, OperatingMode mode, int pageNo, int posX, int posY) {
            super(tileContent, null, pageNo, onDone, PageView.this);
            this.isForPortrait = isForPortrait;
            this.mode = mode;
            this.setPageNo(pageNo);
            this.posX = posX;
            this.posY = posY;
            this.setTile(tileContent);
            this.setRect(rect);
        }

        /**
         * The caller passes a reset or pre-scaled matrix. The tile's own offset is applied before
         * the caller's scale and the full-page tile's position after it, so finer tiles land at
         * the full-page tile's place plus their scaled offset.
         */
        public void DrawOnCanvas(Canvas canvas, Paint paint, Matrix tileMatrix) {
            synchronized (tileMatrix) {
                tileMatrix.preTranslate(this.getRect().left, this.getRect().top);
                if (this.fullPageImageTile != null) {
                    tileMatrix.postTranslate(this.fullPageImageTile.getRect().left, this.fullPageImageTile.getRect().top);
                }
                canvas.drawBitmap(getBitmap(), tileMatrix, paint);
            }
        }
    }

    /**
     * Taps, flings and long presses come from here; drags reach onDrag through
     * ReaderGestureDetector, and onScroll returns false.
     */
    private class PageViewGestureDetectorListener implements GestureDetector.OnGestureListener {
        /**
         * Records the touch so dispatchDraw can highlight a link box under it.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            touchPoint = new PointF(e.getX(), e.getY());
            postInvalidate(); // dispatchDraw
            return true;
        }

        /**
         * Glides a zoomed page on its own thread: half the velocity is spread over 100 steps of 5
         * ms, each weighted by (1 + cos(i * pi / 100)) / 2, falling from 1 towards 0. The weights
         * sum to about 50, so 2000 pixels per second pans about 500 pixels. Full-page flings only
         * clear the flags.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mode == OperatingMode.zoomed) {
                        isZooming = true;
                        isAnimating = true;
                        onDragBegin(0, 0);
                        isDragging = false;
                        float currentVelocityX = velocityX / 2f;
                        float currentVelocityY = velocityY / 2f;
                        int steps = 100;
                        float stepX = currentVelocityX / steps;
                        float stepY = currentVelocityY / steps;
                        float newOffsetToApplyX = 0;
                        float newOffsetToApplyY = 0;
                        // Nothing moves without horizontal velocity; a new drag, which sets
                        // isDragging, stops the loop early.
                        if (currentVelocityX != 0) {
                            Size size = getReaderLibApplication().GetAppCurrentDisplaySize();
                            for (int i = 0; i < steps && !isDragging; i++) {
                                float brakeFactorWithCosine = (1 + (float) Math.cos((i * stepX) * Math.PI / currentVelocityX)) / 2;
                                newOffsetToApplyX = newOffsetToApplyX + stepX * brakeFactorWithCosine;
                                newOffsetToApplyY = newOffsetToApplyY + stepY * brakeFactorWithCosine;
                                // Each step reapplies the accumulated offset to the saved matrix
                                // and clamps it the same way CheckTranslate does.
                                matrix.set(savedMatrix);
                                matrix.getValues(matrixValues);
                                float scale = matrixValues[Matrix.MSCALE_X];
                                float x = matrixValues[Matrix.MTRANS_X] + newOffsetToApplyX;
                                float y = matrixValues[Matrix.MTRANS_Y] + newOffsetToApplyY;
                                float minXZoom = (size.width) - ((size.width) * scale);
                                float minYZoom = (size.height) - (size.height * scale);

                                if (x < minXZoom) {
                                    x = minXZoom;
                                } else if (x > 0) {
                                    x = 0;
                                }

                                if (y < minYZoom) {
                                    y = minYZoom;
                                } else if (y > 0) {
                                    y = 0;
                                }

                                matrixValues[Matrix.MTRANS_X] = x;
                                matrixValues[Matrix.MTRANS_Y] = y;
                                matrix.setValues(matrixValues);
                                postInvalidate();
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        onDragEnd(newOffsetToApplyX, newOffsetToApplyY);
                        isZooming = false;
                        isAnimating = false;

                        postInvalidate(); // dispatchDraw
                    } else {
                        isZooming = false;
                        isAnimating = false;
                    }
                }
            });
            thread.start();
            return true;
        }

        /**
         * A long press zooms in at the press point like a double tap, unless an animation or zoom
         * is running.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (isAnimating == false && isZooming == false) {
                zoomInWithAnimation(e.getX(), e.getY());
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Wires the seek bar found in the bottom bar. Its progress is a frame of the paid-inclusive
     * list; moving it updates the page label, arrows and thumbnail bar, and releasing it
     * transitions to the chosen page.
     */
    public void SetBottomBar(final ViewGroup bottomBar, final ViewGroup topBar) {

        seekBar = (SeekBar) bottomBar.findViewById(R.string.pageViewBottomBar_seekBarId);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // frameCount uses the portrait mapping, so frameCount + 1 is the page count. In
            // portrait progress 3 of ten pages reads 4/10. Landscape labels show the spread's
            // 1-based pages: progress 3 reads 6 - 7/10, the first frame 1/10 and the last 10/10.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                TextView tv = (TextView) topBar.findViewById(R.string.headerSeekBarNumberPage);
                int pageNumber = progressValue;

                int frameCount = pageIndexToFrame(getNoOfPages_ThumbBar() - 1, true);
                int totalValue = seekBar.getMax() + 1;
                String pageText = null;
                Boolean showLeftArrow = true;
                Boolean showRightArrow = true;


                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pageText = String.valueOf(pageNumber + 1 + "/" + (frameCount + 1));
                } else {
                    if (pageNumber + 1 == 1) {
                        pageText = String.valueOf(pageNumber + 1 + "/" + (frameCount + 1));
                    } else if (pageNumber + 1 == seekBar.getMax() + 1) {
                        // last frame
                        pageText = (frameCount + 1) + "/" + (frameCount + 1);
                    } else {
                        int frame = pageNumber * 2;
                        pageText = String.valueOf(String.valueOf(frame) + " - " + String.valueOf(frame + 1 + "/" + (frameCount + 1)));
                    }
                }

                tv.setText(pageText);

                showLeftArrow = checkLeftArrow(progressValue);
                showRightArrow = checkRightArrow(progressValue, totalValue);

                ((PageViewBase) readerActivityBase).setCounterPage(pageText, showLeftArrow, showRightArrow);

                if (thumbnailBar != null) {
                    thumbnailBar.currentFrameNoChanged(progressValue, seekBar.getMax());
                }
            }

            // Shows the bars, the top one only without a navigation drawer, and the thumbnail bar,
            // cancels the hide timer and notifies the listener, which must be set.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (readerActivityBase.topBar != null && !VarsBase.useNavigationDrawer) {
                    readerActivityBase.topBar.setVisibility(View.VISIBLE);
                }
                if (readerActivityBase.bottomBar != null) {
                    readerActivityBase.bottomBar.setVisibility(View.VISIBLE);
                }

                if (thumbnailBar != null) {
                    thumbnailBar.setVisibility(View.VISIBLE);
                }

                if (readerActivityBase.hideTimer != null) {
                    readerActivityBase.hideTimer.cancel();
                    readerActivityBase.hideTimer.purge();
                }
                pageViewStateChangedListener.onThumbBarShow();
            }

            // Maps the frame to a page using the orientation from the configuration, picks it from
            // the paid-inclusive list and transitions there; a locked page absent from the
            // available list leaves the view where it is.
            public void onStopTrackingTouch(SeekBar seekBar) {
                setMode(OperatingMode.fullPage);
                int progress = seekBar.getProgress();

                List<ContentImagePage> contentPages = currentIssueFeed.getIssuePagesArrayWithPaidOnly();

                final ContentImagePage targetPage = contentPages.get(frameIndexToPageIndex(progress, getIsPortrait()));
                TransitionHelper transitionHelperForPage = new TransitionHelper(readerActivityBase, targetPage, false);
                transitionHelperForPage.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        int newIndex = currentIssueFeed.getIssuePagesArray_AvailableOnly().indexOf(targetPage);
                        if (newIndex > -1) {
                            ReaderLibApplicationBase.getInstance().currentPage = newIndex;
                            setMode(OperatingMode.fullPage);
                            LoadIssueFeed(currentIssueFeed, newIndex);
                        }
                    }

                    @Override
                    public void onWillCancel() {

                    }
                });
                transitionHelperForPage.go();
                if (thumbnailBar != null) {
                    thumbnailBar.setVisibility(View.INVISIBLE);
                }
                readerActivityBase.showBars();
            }
        });

    }

    /**
     * Hidden on the first frame: progress 0 returns false.
     */
    @NonNull
    public Boolean checkLeftArrow(int progressValue) {
        return progressValue + 1 == 1 ? false : true;
    }

    /**
     * Hidden on the last frame: with five frames, progress 4 returns false.
     */
    @NonNull
    public Boolean checkRightArrow(int progressValue, int totalValue) {
        return progressValue + 1 == totalValue ? false : true;
    }

    /**
     * Binds top bar buttons found by id: back finishes the activity, previous and next flip
     * frames. The web button opens the web view for issues that are not page-only and is removed
     * otherwise, including when no issue is selected.
     */
    public void SetTopBar(ViewGroup topBar) {
        final ImageButton buttonFront = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonFrontId);

        if (buttonFront != null) {
            buttonFront.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) getContext()).finish();
                }
            });
        }

        prev = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonPrevId);
        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prevPage();
                }
            });
        }
        next = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonNextId);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextPage();
                }
            });
        }
        final ImageButton buttonWeb = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonWebId);
        if (buttonWeb != null) {
            if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null && ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() == ContentFeed.IssueType.pageOnly) {
                buttonWeb.setVisibility(View.INVISIBLE);
            }
            if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null && ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() != ContentFeed.IssueType.pageOnly) {
                buttonWeb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebView();
                    }
                });
            } else {
                buttonWeb.setVisibility(GONE);
            }
        }
    }

    /**
     * Registers this view as the bar's data source; thumbnail updates in setCurrentPageIndex begin
     * once the bar is set.
     */
    public void SetThumbnailBar(PageViewThumbnailBar thumbnailBar) {
        this.thumbnailBar = thumbnailBar;
        thumbnailBar.setDataSource(this);
    }

    /**
     * Created on first use and reused for later lookups.
     */
    private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader() {
        if (this.contentsOnTheWayToRootLoader == null) {
            this.contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
        }

        return this.contentsOnTheWayToRootLoader;
    }

    /**
     * Pages for a frame in the available-only list; getThumbsForFrame expands frames with the
     * paid-inclusive count instead.
     */
    public int[] getPagesNoForFrameNo(int frameIndex, boolean isPortrait) {
        int[] pageIndicesToShow;
        if (isPortrait == true) {
            pageIndicesToShow = new int[]{frameIndex};
        } else {
            int pagesCount = numberOfAvailablePages();
            pageIndicesToShow = landscapeGetPagesForFrame(frameIndex, pagesCount);
        }

        return pageIndicesToShow;
    }

    /**
     * Resolves the content behind a followed box, an image resolving to the article named in its
     * extra data, then loads its enclosing contents with this view as callback, which ends in
     * onContentLoaded. Other box types, or an image whose data lacks the key, leave the content
     * null.
     */
    private void trackEventLinkClick(BoxLink box) {
        this.boxLinkWaitingToTrack = box;
        this.contentOfLinkWaitingForEnclosingFeedsToTrack = null;

        switch (this.boxLinkWaitingToTrack.getBoxContentType()) {
            case externalVideo: {
                ContentVideo video = this.currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLinkWaitingToTrack.url);
                contentOfLinkWaitingForEnclosingFeedsToTrack = video;
            }
            break;
            case article: {
                ContentArticle article = this.currentIssueFeed.getIssueDcsm().getContentArticle(box.url);
                contentOfLinkWaitingForEnclosingFeedsToTrack = article;
            }
            break;
            case image: {
                ContentImage image = this.currentIssueFeed.getIssueDcsm().getContentImage(boxLinkWaitingToTrack.url);
                JSONObject jsonObject = image.getExtraData();
                try {
                    String articleUrl = jsonObject.getString("articleUrl");
                    ContentArticle article = this.currentIssueFeed.getIssueDcsm().getContentArticle(articleUrl);
                    contentOfLinkWaitingForEnclosingFeedsToTrack = article;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case externalAudio: {
                ContentAudio audio = this.currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLinkWaitingToTrack.url);
                contentOfLinkWaitingForEnclosingFeedsToTrack = audio;
            }
            break;
            default:
                break;
        }

        ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader = this.getContentsOnTheWayToRootLoader();
        contentsOnTheWayToRootLoader.loadEnclosingContentsUpToRootForDisplayContent(this.contentOfLinkWaitingForEnclosingFeedsToTrack, this);
    }

    /**
     * Maps each box of the current frame's pages from image pixels onto the full-page tile, then
     * through the negated scroll and the zoom matrix into view coordinates, keeping those that
     * contain the touch. Image width 2000 on an 800-wide tile gives scaleX 2.5, so a box edge at
     * 500 falls 200 pixels into the tile.
     */
    protected ArrayList<BoxLink> getBoxesForTopPoint(float touchX, float touchY) {

        ArrayList<BoxLink> links = new ArrayList<BoxLink>();
        RectF boxRect = new RectF();
        RectF touchRect = new RectF();
        Matrix testPoint = new Matrix();
        testPoint.preTranslate(-getScrollX(), -getScrollY());
        testPoint.postConcat(this.matrix);
        // Portrait uses the frame index as the page index, as the mapping is one to one.
        int[] pageIndexesToShow = {getCurrentFrameIndex()};
        if (currentOrientationIsPortrait == false) {
            int pagesCount = numberOfAvailablePages();
            pageIndexesToShow = landscapeGetPagesForFrame(getCurrentFrameIndex(), pagesCount);
        }

        for (int pageIndex : pageIndexesToShow) {
            ImageTilePageView imageTilePageView = getLoadedFullImageTile(pageIndex, currentOrientationIsPortrait);
            ContentImagePage page = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageIndex);
            if (imageTilePageView == null || page == null) {
                continue;
            }
            float scaleX = (float) page.getImageWidth() / imageTilePageView.getRect().width();
            float scaleY = (float) page.getImageHeight() / imageTilePageView.getRect().height();
            ArrayList<BoxLink> boxLinks = page.getBoxLinks();
            if (boxLinks != null) {
                for (BoxLink boxLink : boxLinks) {
                    boxRect.left = imageTilePageView.getRect().left + (int) (boxLink.rect.left / scaleX);
                    boxRect.right = imageTilePageView.getRect().left + (int) (boxLink.rect.right / scaleX);
                    boxRect.top = imageTilePageView.getRect().top + (int) (boxLink.rect.top / scaleY);
                    boxRect.bottom = imageTilePageView.getRect().top + (int) (boxLink.rect.bottom / scaleY);

                    testPoint.mapRect(touchRect, boxRect);
                    // With a navigation drawer the mapped box is moved up by the toolbar height
                    // before the test.
                    boolean withTopBar = VarsBase.useNavigationDrawer;
                    if (withTopBar) {
                        touchRect.bottom -= readerActivityBase.getResources().getDimension(R.dimen.drawer_toolbar_height);
                        touchRect.top -= readerActivityBase.getResources().getDimension(R.dimen.drawer_toolbar_height);
                    }
                    if (touchRect.contains(touchX, touchY)) {
                        // Records which side of the spread the box is on; playMp4VideoInBox reads
                        // it.
                        if (pageIndex == pageNumberForRightPageOnCurrentScreen()) {
                            boxLink.isLeftPage = false;
                        } else {
                            boxLink.isLeftPage = true;
                        }
                        links.add(boxLink);
                    }
                }
            }
        }

        return links;
    }

    /**
     * Highlights link boxes under the current touch. Boxes are mapped through the canvas matrix,
     * which carries scroll and zoom, to compare with the touch in view coordinates, but drawn in
     * layout coordinates since the canvas applies that matrix itself. Print-page, URL, email and
     * image boxes, and phone boxes where calls are supported, are shaded.
     */
    private void drawBoxes(Canvas canvas, ArrayList<BoxLink> boxLinks) {
        if (touchPoint != null) {
            // if user can read the article
            boolean weHaveEnclosingContent = weHaveEnclosingContent();
            if (weHaveEnclosingContent) {

                Matrix concatenatedMatrix = canvas.getMatrix();
                int[] pageIndexesForCurrentFrame = getPagesNoForFrameNo(getCurrentFrameIndex(), currentOrientationIsPortrait);
                for (int pageIndex : pageIndexesForCurrentFrame) {
                    ImageTilePageView imageTilePageView = getLoadedFullImageTile(pageIndex, currentOrientationIsPortrait);
                    ContentImage contentPage = availableItemForEnclosingContent(currentIssueFeed, pageIndex);
                    if (imageTilePageView != null && contentPage != null && contentPage.getContentType() == ContentType.printPage) {

                        ContentImagePage pageContent = (ContentImagePage) contentPage;
                        ArrayList<BoxLink> boxes = pageContent.getBoxLinks();

                        if (boxes != null) {
                            for (BoxLink currentBox : boxes) {
                                if (BoxLink.IsSingleTapBoxType(currentBox.getBoxContentType())) {
                                    getBoxPosition(imageTilePageView, pageContent, currentBox, boxRect);
                                    boxRectSrc.left = (float) boxRect.left;
                                    boxRectSrc.right = (float) boxRect.right;
                                    boxRectSrc.top = (float) boxRect.top;
                                    boxRectSrc.bottom = (float) boxRect.bottom;
                                    concatenatedMatrix.mapRect(boxRectDst, boxRectSrc);
                                    ContentType boxType = currentBox.getBoxContentType();
                                    if (boxRectDst.contains(touchPoint.x, touchPoint.y)) {
                                        if (boxType == ContentType.printPage || boxType == ContentType.externalUrl || boxType == ContentType.externalEmail || boxType == ContentType.image || (boxType == ContentType.externalTel && getReaderLibApplication().isPhoneCallLinkSupported())) {
                                            canvas.drawRect(boxRect, boxPaint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a box from page-image pixels into the tile's layout rect, truncating to whole
     * pixels: a 2000-wide image on an 800-wide tile scales by 2.5, so a box from 500 to 1000 maps
     * to tile left + 200 to tile left + 400.
     */
    private void getBoxPosition(ImageTilePageView imageTilePageView, ContentImagePage pageContent, BoxLink box, Rect boxRectOutput) {

        // get coordinates relevant to originale image
        float scaleX = (float) pageContent.getImageWidth() / imageTilePageView.getRect().width();
        float scaleY = (float) pageContent.getImageHeight() / imageTilePageView.getRect().height();
        // get coordinates relevant to original screen
        boxRectOutput.left = imageTilePageView.getRect().left + (int) (box.rect.left / scaleX);
        boxRectOutput.right = imageTilePageView.getRect().left + (int) (box.rect.right / scaleX);
        boxRectOutput.top = imageTilePageView.getRect().top + (int) (box.rect.top / scaleY);
        boxRectOutput.bottom = imageTilePageView.getRect().top + (int) (box.rect.bottom / scaleY);
    }

    /**
     * Link boxes of all pages in the current frame, read from the available-only list; empty when
     * that list is empty.
     */
    public ArrayList<BoxLink> getBoxsForCurrentPage() {

        int[] pageIndexes = getPagesNoForFrameNo(getCurrentFrameIndex(), currentOrientationIsPortrait);
        ArrayList<BoxLink> boxsForCurrentPage = new ArrayList<>();
        for (int pagesNo : pageIndexes) {
            if (currentIssueFeed.getIssuePagesArray_AvailableOnly().size() > 0) {
                ContentImagePage page = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pagesNo);
                if (page != null) {
                    ArrayList<BoxLink> boxes = page.getBoxLinks();
                    if (boxes != null) {
                        boxsForCurrentPage.addAll(boxes);
                    }
                }
            }
        }

        return boxsForCurrentPage;
    }

    /**
     * Vertical gap that centres the first available page's fitted height in the display, or
     * pageIndex when that is larger. Display height 1280 and fitted height 1000 give 140.
     */
    public int articleListViewTopOffsetOfPage(int pageIndex) {
        Size boundsSizeInDeviceTiles;
        int heightOfListView = 0;

        if (this.currentOrientationIsPortrait) {
            boundsSizeInDeviceTiles = getReaderLibApplication().GetAppDisplaySizePortrait();
            ContentImagePage contentPage = this.currentIssueFeed.getIssuePagesArray_AvailableOnly().get(0);
            heightOfListView = getFullPageSizePortrait(contentPage).height;
        } else {
            boundsSizeInDeviceTiles = getReaderLibApplication().GetAppDisplaySizeLandscape();
            ContentImagePage contentPage = this.currentIssueFeed.getIssuePagesArray_AvailableOnly().get(0);
            heightOfListView = getFullPageSizeLandScape(contentPage).height;
        }

        int topOffset = (boundsSizeInDeviceTiles.height - heightOfListView) / 2;
        if (topOffset < pageIndex) {
            return pageIndex;
        }
        return topOffset;
    }

    /**
     * Posted to the UI thread. Maps the box into view coordinates on the current page; in
     * landscape a box not on that page moves right by half the display width times the zoom, and a
     * right-page box back by the left page's offset. A playing player is resumed and started,
     * otherwise it is bound to page and box, prepared and resumed; both seek to the saved
     * position.
     */
    public void playMp4VideoInBox(final BoxLink box) {
        if (VarsBase.enableMp4Video) {
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "playMP4VideoInBox");
                    RectF normalizedBoxRect = getBoxCoordinatesInPageView(currentPageIndex, box); // from relative paper scroll
                    ContentImagePage pageContent = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(currentPageIndex);
                    getCurrentScale();
                    if (getCurrentOrientationIsPortrait() == false) {
                        if (pageContent.getBoxLinks().contains(box) == false) {
                            normalizedBoxRect.left = (int) normalizedBoxRect.left + (getReaderLibApplication().GetAppCurrentDisplaySize().width / 2) * getCurrentScale();
                            normalizedBoxRect.right = (int) normalizedBoxRect.right + (getReaderLibApplication().GetAppCurrentDisplaySize().width / 2) * getCurrentScale();
                            if (box.isLeftPage == false) {
                                int leftOffsetForForPageNumber = (int) (leftOffsetForForPageNumber(currentIssueFeed, pageNumberForLeftPageOnCurrentScreen(), false) * getCurrentScale());
                                normalizedBoxRect.left = normalizedBoxRect.left - leftOffsetForForPageNumber;
                                normalizedBoxRect.right = normalizedBoxRect.right - leftOffsetForForPageNumber;
                            }
                        }
                    }
                    box.setDeviceRect(normalizedBoxRect);
                    com.bramelin.reader.media.video.VideoPlayer player = InitVideoPlayer(box);
                    if (player != null) {
                        if (player.getPlayer() != null && player.getPlayer().getPlayerControl().isPlaying()) {
                            player.onResume();
                            player.getPlayer().getPlayerControl().start();
                        } else {
                            player.pageNo = getCurrentPageIndex();
                            player.box = box;
                            player.preparePlayer();
                            int playerIndex = sharedVideoPlayers.indexOf(player);
                            com.bramelin.reader.media.video.VideoPlayer playerFromIndex = sharedVideoPlayers.get(playerIndex);
                            playerFromIndex.onResume();
                        }
                        player.getPlayer().seekTo(getReaderLibApplication().currentVideoPosition);
                    }
                }
            });
        }
    }

    /**
     * Same mapping as getBoxesForTopPoint without the toolbar shift; null when the page's
     * full-page tile is not loaded.
     */
    private RectF getBoxCoordinatesInPageView(int pageIndex, BoxLink box) {
        RectF boxRect = new RectF();
        RectF touchRect = new RectF();
        Matrix boxPositionInPageView = new Matrix(); // box position relative to available view
        boxPositionInPageView.preTranslate(-getScrollX(), -getScrollY()); // take the scroll position
        boxPositionInPageView.postConcat(this.matrix); // take the matrix with all transformations applied
        ImageTilePageView imageTilePageView = getLoadedFullImageTile(pageIndex, currentOrientationIsPortrait);
        ContentImagePage pageContent = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageIndex);
        if (imageTilePageView == null || pageContent == null) {
            return null;
        }
        float scaleX = (float) pageContent.getImageWidth() / imageTilePageView.getRect().width();
        float scaleY = (float) pageContent.getImageHeight() / imageTilePageView.getRect().height();

        boxRect.left = imageTilePageView.getRect().left + (int) (box.rect.left / scaleX);
        boxRect.right = imageTilePageView.getRect().left + (int) (box.rect.right / scaleX);
        boxRect.top = imageTilePageView.getRect().top + (int) (box.rect.top / scaleY);
        boxRect.bottom = imageTilePageView.getRect().top + (int) (box.rect.bottom / scaleY);

        boolean withTopBar = VarsBase.useNavigationDrawer;
        boxPositionInPageView.mapRect(touchRect, boxRect); // get the coordinate of the page on available screen

        return touchRect;
    }

    /**
     * Picks at most one not yet started autoplay mp4 video box and one such audio box on the current frame,
     * keeping the greatest by compareTo. Video wins over audio. Either starts only when the shared
     * audio player exists and is not playing.
     */
    protected void handleAutoplayAudioAndVideoBoxes() {
        if (currentIssueFeed != null) {
            int[] pageIndexesToShow = getPagesNoForFrameNo(getCurrentFrameIndex(), this.currentOrientationIsPortrait);
            BoxLink autoplayVideoBox = null;
            BoxLink autoplayAudioBox = null;
            for (int pageIndex : pageIndexesToShow) {
                ImageTilePageView imageTilePageView = getLoadedFullImageTile(pageIndex, currentOrientationIsPortrait);
                // Pages beyond the available list are skipped.
                if (currentIssueFeed != null && numberOfAvailablePages() > pageIndex) {
                    ContentImagePage page = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageIndex);
                    if (imageTilePageView != null && page != null) {
                        ArrayList<BoxLink> boxes = page.getBoxLinks();
                        if (boxes != null) {
                            for (BoxLink boxLink : boxes) {
                                if (BoxLink.IsSingleTapBoxType(boxLink.getBoxContentType())) {
                                    if (boxLink.autoplay == 1 && !boxLink.getAutoplayExecuted()) {
                                        if (boxLink.getBoxContentType() == ContentType.externalVideo && boxLink.url.endsWith(".mp4")) {
                                            if (autoplayVideoBox == null || boxLink.compareTo(autoplayVideoBox) > 0) {
                                                autoplayVideoBox = boxLink;
                                            }
                                        }
                                        if (boxLink.getBoxContentType() == ContentType.externalAudio) {
                                            if (autoplayAudioBox == null || boxLink.compareTo(autoplayAudioBox) > 0) {
                                                autoplayAudioBox = boxLink;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The chosen video box is marked left or right by the page that holds it, for
                    // playMp4VideoInBox to place the player.
                    if (autoplayVideoBox != null && page != null && page.getBoxLinks() != null && page.getBoxLinks().contains(autoplayVideoBox)) {
                        if (pageNumberForRightPageOnCurrentScreen() == pageIndex) {
                            autoplayVideoBox.isLeftPage = false;
                        } else {
                            autoplayVideoBox.isLeftPage = true;
                        }
                    }
                }
            }

            if (autoplayVideoBox != null) {
                if (getReaderLibApplication().sharedAudioPlayerView != null && getReaderLibApplication().sharedAudioPlayerView.isPlaying() == false) {
                    ((PageViewBase) context).readerLibApplication.currentBox = autoplayVideoBox;
                    ((PageViewBase) context).readerLibApplication.isPlay = true;
                    playMp4VideoInBox(autoplayVideoBox);
                    autoplayVideoBox.setAutoplayExecuted(true);
                }
            }
            if (autoplayAudioBox != null && autoplayVideoBox == null) {
                if (getReaderLibApplication().sharedAudioPlayerView != null && getReaderLibApplication().sharedAudioPlayerView.isPlaying() == false) {
                    ContentAudio audio = currentIssueFeed.getIssueDcsm().getContentExternalAudio(autoplayAudioBox.url);
                    readerActivityBase.PlayContentAudio(audio);
                    autoplayAudioBox.setAutoplayExecuted(true);
                }
            }
        }
    }

    /**
     * Runs on each draw. Moves each non-fullscreen player's surface onto its box: top, size and
     * left from the mapped rect, plus half the display width in landscape when the box is not on
     * the current page.
     */
    public void updateVideoPlayerPosition() {
        Log.d(TAG, "Update player position");

        if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
            for (com.bramelin.reader.media.video.VideoPlayer sharedVideoPlayer : sharedVideoPlayers) {
                if (!sharedVideoPlayer.isFullscreen()) {
                    RectF relativeToViewCoordinates = getBoxCoordinatesInPageView(currentPageIndex, sharedVideoPlayer.box); // from relative paper scroll
                    ContentImagePage pageContent = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(currentPageIndex);
                    sharedVideoPlayer.layoutParams.topMargin = (int) relativeToViewCoordinates.top;
                    if (getCurrentOrientationIsPortrait() == false) {
                        if (pageContent.getBoxLinks().contains(sharedVideoPlayer.box) == false) {
                            sharedVideoPlayer.layoutParams.leftMargin = (int) relativeToViewCoordinates.left + getReaderLibApplication().GetAppCurrentDisplaySize().width / 2;
                        } else {
                            sharedVideoPlayer.layoutParams.leftMargin = (int) relativeToViewCoordinates.left;
                        }
                    } else {
                        sharedVideoPlayer.layoutParams.leftMargin = (int) relativeToViewCoordinates.left;
                    }
                    sharedVideoPlayer.layoutParams.width = (int) relativeToViewCoordinates.width();
                    sharedVideoPlayer.layoutParams.height = (int) relativeToViewCoordinates.height();

                    sharedVideoPlayer.containerLayout.updateViewLayout(sharedVideoPlayer.surfaceView, sharedVideoPlayer.layoutParams);

                    sharedVideoPlayer.containerLayout.invalidate();
                }
            }
        }
    }

    /**
     * Shades each permanently visible box, adds a second layer inset 5 pixels on mp4 boxes, and
     * centres the video or audio icon within 80 percent of the box, shrinking but never enlarging
     * it and keeping its aspect ratio. Box 100 x 60 with a 64 x 64 icon: limits 80 x 48, scale
     * 0.75, icon 48 x 48 at offset (26, 6).
     */
    private void drawTilePermanentlyVisibleBoxes(Canvas canvas, ImageTilePageView imageTilePageView) {
        boolean shouldDrawBoxes = imageTilePageView.boxes != null && imageTilePageView.IsBitmapLoaded();

        if (shouldDrawBoxes) {
            Paint paintPtr = getBitmapDrawingPaint();
            for (PermanentlyVisibleLinkBox permanentlyVisibleBox : imageTilePageView.boxes) {
                canvas.drawRect(permanentlyVisibleBox.boxRect, permanentlyVisibleBoxPaint);
                if (permanentlyVisibleBox.box.url.endsWith(".mp4")) {
                    canvas.drawRect(new Rect(permanentlyVisibleBox.boxRect.left + 5, permanentlyVisibleBox.boxRect.top + 5, permanentlyVisibleBox.boxRect.right - 5, permanentlyVisibleBox.boxRect.bottom - 5), permanentlyVisibleBoxPaint);
                }
                Bitmap iconBitmap = null;
                switch (permanentlyVisibleBox.box.getBoxContentType()) {
                    case externalVideo:
                        iconBitmap = videoBoxIcon;
                        break;
                    case externalAudio:
                        iconBitmap = audioBoxIcon;
                        break;
                    default:
                        break;
                }
                if (iconBitmap != null) {
                    float scaleX = 1;
                    float scaleY = 1;
                    float iconWidth = iconBitmap.getWidth();
                    float iconHeight = iconBitmap.getHeight();
                    tileMatrix.reset();
                    int innerSquare = (int) (permanentlyVisibleBox.boxRect.width() * 0.8f);
                    int innerSquareHeight = (int) (permanentlyVisibleBox.boxRect.height() * 0.8f);
                    if (innerSquare < iconWidth) {
                        scaleX = innerSquare / iconWidth;
                    }
                    if (innerSquareHeight < iconHeight) {
                        scaleY = innerSquareHeight / iconHeight;
                    }
                    if (scaleY < scaleX) {
                        scaleX = scaleY;
                    }
                    // center the icon inside the box
                    int translateX = (permanentlyVisibleBox.boxRect.width() - (int) (iconBitmap.getWidth() * scaleX)) / 2;
                    int translateY = (permanentlyVisibleBox.boxRect.height() - (int) (iconBitmap.getHeight() * scaleX)) / 2;
                    tileMatrix.postTranslate(permanentlyVisibleBox.boxRect.left + translateX, permanentlyVisibleBox.boxRect.top + translateY);
                    // preScale after postTranslate scales the icon first, then moves it into
                    // place.
                    tileMatrix.preScale(scaleX, scaleX);
                    canvas.drawBitmap(iconBitmap, tileMatrix, paintPtr);
                }
            }
        }
    }

    /**
     * A box with its rect in layout coordinates, computed when the full-page tile is built.
     */
    private class PermanentlyVisibleLinkBox {
        public BoxLink box;
        public Rect boxRect;
    }
}
