/*
 * Shows the selected issue's print pages in a PageView, optionally with a floating list of the
 * articles on the visible frame. initializeData posts the issue load to the download thread behind
 * a non-cancelable progress dialog, and onContentLoaded then hands the pages to PageView and
 * attaches the article list adapter on the UI thread. Each page change is reported to analytics on
 * the download thread and refreshes the list. The list exists only when the dynamic config enables
 * it, and showArticleList and hideArticleList share one Timer that hides it again 3 seconds after
 * it is shown.
 */
package com.bramelin.reader.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PageView;
import com.bramelin.reader.pageview.PageViewArticleListCell;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PageViewBase extends ReaderActivityBase implements IDownloadedContentLoader, PageView.OnPageViewStateChangeListener {
    /**
     * Issue being displayed, taken from readerLibApplication.currentSelectedIssue; onContentLoaded
     * compares loaded content to it by identity.
     */
    private ContentFeed currentIssueFeed;
    private PageView pageView;
    /**
     * Reset to false whenever a load starts; set to true only when the load callback reports this
     * same feed.
     */
    private boolean currentIssueFeedLoaded = false;
    /**
     * Looked up in init only when the dynamic config enables the list view, so most users repeat
     * that config check before touching it.
     */
    private ListView pageViewArticleList = null;
    /**
     * Consulted by getView before creating a cell; a hit is returned as is, and convertView is
     * ignored.
     */
    Hashtable<ContentArticle, PageViewArticleListCell> articleListItemsCache = new Hashtable<ContentArticle, PageViewArticleListCell>();
    /**
     * Inflated once on first request for row 0, then returned for every later header row.
     */
    View articleListHeaderView = null;
    /**
     * Holds the pending auto-hide; showArticleList cancels any earlier timer before scheduling a
     * new one, so at most one hide is queued by this field.
     */
    private Timer hideArticleListTimer;
    /**
     * Kept from onCreate because onContentLoaded runs later and reads "pageNo" from it to restore
     * the page.
     */
    private Bundle savedInstanceState;

    /**
     * Posted to the content view so widths and heights are read after layout. When the list is
     * wider than half the shorter screen side, or overlaps the audio player, it is pinned to the
     * right edge with width dim / 2, moved further right to clear the player. Example: content
     * 800x1280 with right edge 800 gives dim 800, leftOffset 400 and width 400; an audio player
     * ending at 450 makes leftOffset 450 and width 350.
     */
    private void adjustSizeOfArticleListView() {
        final View dummyDecorView = (View) findViewById(android.R.id.content);
        dummyDecorView.post(new Runnable() {

            @Override
            public void run() {
                if (pageViewArticleList != null) {
                    int dim = dummyDecorView.getWidth() < dummyDecorView.getHeight() ? dummyDecorView.getWidth() : dummyDecorView.getHeight();
                    int articleListWidth = pageViewArticleList.getWidth();
                    // Resizing happens only in these two cases; a list that already fits and
                    // clears the player keeps its layout and visibility.
                    if (articleListWidth > dim / 2 || (audioPlayer != null && audioPlayer.getRight() > pageViewArticleList.getLeft())) {
                        int leftOffset = dummyDecorView.getRight() - dim / 2;
                        if (audioPlayer != null && audioPlayer.getRight() > leftOffset) {
                            leftOffset = audioPlayer.getRight();
                        }
                        RelativeLayout.LayoutParams articleListLayoutParams = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
                        articleListLayoutParams.leftMargin = leftOffset;
                        articleListLayoutParams.width = dummyDecorView.getRight() - leftOffset;
                        // The page-aligned top margin needs at least one available page; PageView
                        // is given the feed before it is asked for the offset.
                        if (VarsBase.articleListViewAlignedToTopOfPage && PageViewBase.this.currentIssueFeed != null && PageViewBase.this.currentIssueFeed.getIssuePagesArray_AvailableOnly().size() > 0) {
                            pageView.currentIssueFeed = PageViewBase.this.currentIssueFeed;
                            articleListLayoutParams.topMargin = pageView.articleListViewTopOffsetOfPage(topBar.getHeight());
                        }
                        pageViewArticleList.setLayoutParams(articleListLayoutParams);
                        // A missing adapter counts as zero rows, so the list is hidden until
                        // onContentLoaded sets one.
                        int count = pageViewArticleList.getAdapter() != null ? pageViewArticleList.getAdapter().getCount() : 0;
                        if (count > 0) {
                            showArticleList();
                        } else {
                            hideArticleList();
                        }
                    }
                }
            }
        });
    }

    /**
     * With a pending search-result open, scans the available pages for the first whose ID contains
     * the wanted image's ID and stores its index in readerLibApplication.currentPage. Because the
     * test is contains, not equality, any ID holding the target as a substring matches. Without a
     * match or a pending open, the stored currentPage is returned unchanged.
     */
    private int getPageNo(IContent content) {
        if (readerLibApplication.clickHolder != null) {
            if (readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_SEARCH_PRINT_PAGE_IMAGE_CONTENT) {
                ContentImagePage imagePage = readerLibApplication.clickHolder.getPageImageToOpen();
                for (int i = 0; i < ((ContentFeed) content).getIssuePagesArray_AvailableOnly().size(); i++) {
                    ContentImagePage contentImagePage = ((ContentFeed) content).getIssuePagesArray_AvailableOnly().get(i);
                    if (contentImagePage.getID() != null && contentImagePage.getID().contains(imagePage.getID())) {
                        readerLibApplication.currentPage = i;
                        break;
                    }
                }
            }
        }
        return readerLibApplication.currentPage;
    }

    /**
     * Does nothing when the config disables the list or it is already hidden. Otherwise it stops
     * and clears the pending timer so a later hide cannot fire, and uses INVISIBLE, which keeps
     * the list's space in the layout.
     */
    private void hideArticleList() {
        if (readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            if (pageViewArticleList.getVisibility() == View.VISIBLE) {
                if (hideArticleListTimer != null) {
                    hideArticleListTimer.cancel();
                    hideArticleListTimer.purge();
                    hideArticleListTimer = null;
                }
                pageViewArticleList.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Must run after setContentView, since every view here is looked up in the inflated layout.
     */
    private void init() {
        pageView = (PageView) findViewById(R.string.pageViewId);
        pageView.readerActivityBase = this;
        pageView.setCurrentPageIndex(readerLibApplication.currentPage);
        topBar = (ViewGroup) findViewById(R.string.pageViewTopBarId);
        bottomBar = (ViewGroup) findViewById(R.string.pageViewBottomBarId);
        PageViewThumbnailBar thumbnailBarView = (PageViewThumbnailBar) findViewById(R.string.pageViewThumbnailBarId);
        pageView.SetBottomBar(bottomBar, topBar);
        pageView.SetThumbnailBar(thumbnailBarView);
        pageView.SetTopBar(topBar);
        // If an icon asset fails to load, the trace is printed and the icon fields keep their
        // previous value.
        try {
            pageView.videoBoxIcon = ReaderLibApplicationBase.BitmapFromAsset("PlayVideoIcon.png");
            pageView.audioBoxIcon = ReaderLibApplicationBase.BitmapFromAsset("PlayAudioIcon.png");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            pageViewArticleList = (ListView) findViewById(R.string.pageViewArticleListId);
            if (pageViewArticleList != null) {
                pageViewArticleList.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Reaching idle or starting a fling re-shows the list and restarts the
                        // 3-second hide, so the list stays up while the user scrolls it.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            showArticleList(true);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }
        }
        // Registers this activity for PageView callbacks such as onCurrentPageChanged and
        // onThumbBarShow.
        pageView.pageViewStateChangedListener = this;
    }

    private void showArticleList() {
        showArticleList(true);
    }

    /**
     * Runs on the download thread. Portrait reports one page. In landscape the first and last
     * indices are reported as a single page with a null right page, and any other index reports
     * the left and right pages PageView shows. Example: with 10 pages, index 0 or 9 reports one
     * page, while index 4 reports both screen pages.
     */
    private void trackPageView() {
        Integer pageIndex = pageView.getCurrentPageIndex();
        if (pageView.currentOrientationIsPortrait) {
            ContentImagePage pageImage = currentIssueFeed.contentImageForPage(pageIndex);
            ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPageView(pageImage, currentIssueFeed);
        } else {
            ContentImagePage leftContentImage;
            ContentImagePage rightContentImage = null;
            if (pageIndex != 0 && pageIndex != currentIssueFeed.numberOfPages() - 1) {
                leftContentImage = currentIssueFeed.contentImageForPage(pageView.pageNumberForLeftPageOnCurrentScreen());
                rightContentImage = currentIssueFeed.contentImageForPage(pageView.pageNumberForRightPageOnCurrentScreen());
            } else {
                leftContentImage = currentIssueFeed.contentImageForPage(pageIndex);
            }
            ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPageViewInLandscape(leftContentImage, rightContentImage, currentIssueFeed);
        }
    }

    /**
     * indexPath is an article row without the header offset; the box link's URL is resolved to an
     * article through the issue's content set.
     */
    protected ContentArticle articleForIndexPath(int indexPath) {
        BoxLink articleLinkForIndexPath = getUniqueBoxesForFrameNo(pageView.getCurrentFrameIndex()).get(indexPath);
        return currentIssueFeed.getIssueDcsm().getContentArticle(articleLinkForIndexPath.url);
    }

    @Override
    protected void checkVisibilityWebViewBtn() {
        super.checkVisibilityWebViewBtn();
    }

    /**
     * A recycled cell is redecorated in place; otherwise a new one is inflated without attaching
     * it, because ListView adds the returned row itself.
     */
    protected PageViewArticleListCell createPageViewArticleListCellForArticle(ContentArticle article, PageViewArticleListCell viewToUse) {
        if (viewToUse == null) {
            viewToUse = (PageViewArticleListCell) getLayoutInflater().inflate(R.layout.printpagearticlelistcell, pageViewArticleList, false);
        }
        viewToUse.pageViewBase = this;
        decorateCellWithArticle(viewToUse, article);
        return viewToUse;
    }

    protected void decorateCellOnPosition(PageViewArticleListCell pageViewArticleListCell, int indexPath) {
        if (readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
        ContentArticle currentArticle = articleForIndexPath(indexPath);
        decorateCellWithArticle(pageViewArticleListCell, currentArticle);
        }
    }

    /**
     * Comment loading starts only when the article has no social media comments yet, with the cell
     * as the display target to be updated.
     */
    protected void decorateCellWithArticle(PageViewArticleListCell pageViewArticleListCell, ContentArticle currentArticle) {
        pageViewArticleListCell.decorateWithArticle(currentArticle);
        if (currentArticle.getSocialMediaComments() == null) {
            currentArticle.startLoadingWithDisplayTarget(pageViewArticleListCell, false, 0);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pageview;
    }

    public PageView getPageView() {
        return pageView;
    }

    /**
     * Returns null when the config disables the list, so callers check the same flag first.
     * Gathers article-type box links from every page of the frame, which can be two in landscape,
     * keeping the first link for each URL compared case-insensitively. Example: a left page with A
     * and B and a right page with a and C yields A, B, C.
     */
    protected ArrayList<BoxLink> getUniqueBoxesForFrameNo(int currentScreenFrameNo) {
        if (readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            int[] pageIndices = pageView.getPagesNoForFrameNo(currentScreenFrameNo, pageView.getCurrentOrientationIsPortrait());
            ArrayList<BoxLink> articleLinks = new ArrayList<BoxLink>();
            for (int pageIndex : pageIndices) {
                ArrayList<BoxLink> pageArticleLinks = currentIssueFeed.getIssuePagesArray_AvailableOnly().get(pageIndex).getBoxLinks();
                if (pageArticleLinks != null) {
                    for (BoxLink pageArticleLink : pageArticleLinks) {
                        if (pageArticleLink.getBoxContentType() == ContentType.article) {
                            Boolean isNewArticle = true;
                            for (BoxLink alreadyAddedArticleLink : articleLinks) {
                                if (alreadyAddedArticleLink.url.equalsIgnoreCase(pageArticleLink.url)) {
                                    isNewArticle = false;
                                    break;
                                }
                            }
                            if (isNewArticle) {
                                articleLinks.add(pageArticleLink);
                            }
                        }
                    }
                }
            }
            return articleLinks;
        }
        return null;
    }

    @Override
    public void hideBarsTimerFired() {
        super.hideBarsTimerFired();
    }

    @Override
    protected void initializeData() {
        // Without a selected issue the activity closes before any load or dialog starts.
        currentIssueFeed = readerLibApplication.currentSelectedIssue;
        currentIssueFeedLoaded = false;
        if (currentIssueFeed == null) {
            finish();
            return;
        }

        if (currentIssueFeed != null) {
            Util.getProgressDialog(this);
            progressDialog = ProgressDialog.show(this, "", "Loading...",
                    true, false);
            // The load runs on the download thread; its result arrives in onContentLoaded or
            // onDownloadError, which both dismiss the dialog.
            readerLibApplication.downloadThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentIssueFeed.startLoadingWithDisplayTarget(PageViewBase.this, false, 0);
                }
            });

        }
        // The audio player is attached before the list is sized so adjustSizeOfArticleListView can
        // avoid overlapping it.
        audioPlayer = getSharedAudioPlayer();
        super.AttachAudioPlayer();
        adjustSizeOfArticleListView();
    }

    @Override
    protected void nextPage() {
        super.nextPage();
        pageView.nextPage();
    }

    /**
     * A cancelled result closes the viewer. Any other result clears the application state and
     * reloads the currently selected issue, starting the load directly on this thread instead of
     * posting it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            finish();
        else {
            currentIssueFeedLoaded = false;
            Util.getProgressDialog(this);
            progressDialog = ProgressDialog.show(this, "", "Loading...",
                    true, false);
            readerLibApplication.clearAll();
            currentIssueFeed = readerLibApplication.currentSelectedIssue;
            currentIssueFeed.startLoadingWithDisplayTarget(this, false, 0);
        }
    }

    /**
     * In fullscreen video, back only leaves fullscreen; onKeyDown handles the same case for the
     * key event.
     */
    @Override
    public void onBackPressed() {
        if (readerLibApplication.isFullscreen) {
            switchOffFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads of other content, such as article comments, are ignored by the identity check. All
     * view work is posted to the UI thread because this callback can arrive from a loader thread.
     */
    @Override
    public void onContentLoaded(IContent content) {
        readerLibApplication.clearWebHistory = false;
        if (content == currentIssueFeed) {
            currentIssueFeedLoaded = true;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // An issue without available pages cannot be paged, so the viewer switches to
                    // print-page mode and closes itself.
                    if (((ContentFeed) content).getIssuePagesArray_AvailableOnly() == null
                            || ((ContentFeed) content).getIssuePagesArray_AvailableOnly().size() == 0) {
                        if (readerLibApplication.clickHolder != null) {
                            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
                            pageView.currentIssueFeed = PageViewBase.this.currentIssueFeed;
                        }
                        openPrintPage();
                        finish();
                    } else {
                        int pageNo = getPageNo(content);
                        // A saved page number from a recreated activity overrides the search or
                        // current page.
                        if (savedInstanceState != null) {
                            if (savedInstanceState.containsKey("pageNo"))
                                pageNo = savedInstanceState.getInt("pageNo");
                        }
                        // The zoom scale is computed from the feed before the feed is loaded into
                        // PageView at the chosen page.
                        pageView.CalcZoomedScale((ContentFeed) content);
                        pageView.LoadIssueFeed((ContentFeed) content, pageNo);
                        dismissProgressDialog();
                        showBars();
                        if (pageView.thumbnailBar != null)
                            pageView.preloadImageTileThumbs_LoadThread();
                        if (readerLibApplication.dynamicConfigFile != null &&
                                (readerLibApplication.dynamicConfigFile.isValid() &&
                                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
                            // Failures while setting up the list are only logged, so the bars and
                            // navigation drawer still appear.
                            try {
                                if (pageViewArticleList != null) {
                                    pageViewArticleList.setAdapter(new PageViewArticleListAdapter());
                                    pageViewArticleList.invalidateViews();
                                    if (VarsBase.articleListViewAlignedToTopOfPage) {
                                        RelativeLayout.LayoutParams articleListLayoutParams = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
                                        pageView.currentIssueFeed = PageViewBase.this.currentIssueFeed;
                                        articleListLayoutParams.topMargin = pageView.articleListViewTopOffsetOfPage(topBar.getHeight());
                                        pageViewArticleList.setLayoutParams(articleListLayoutParams);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(TAG, "Error: " + e.getMessage());
                            }
                        }
                        getNavigationDrawer().autoOpenDrawer();
                    }
                }
            });
        }
    }

    /**
     * The isPrintPage flag is set before the layout is inflated. Without a selected issue the
     * activity finishes before init, so no views are wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerLibApplication.isPrintPage = true;
        setContentView(getLayoutResId());
        if (readerLibApplication.currentSelectedIssue == null) {
            finish();
            return;
        }
        init();

        Rect rectgle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        Log.i("SCREEN SIZE", "ID_ANDROID_CONTENT= " + window.findViewById(Window.ID_ANDROID_CONTENT).getHeight() + " " + window.findViewById(Window.ID_ANDROID_CONTENT).getWidth());
        Log.i("SCREEN SIZE", "getWindowVisibleDisplayFrame= " + rectgle.toString());
        Size appCurrentDisplaySize = readerLibApplication.GetAppCurrentDisplaySize();
        Log.i("SCREEN SIZE", "GetAppCurrentDisplaySize= " + appCurrentDisplaySize.height + " " + appCurrentDisplaySize.width);

        // Stored for onContentLoaded; getLong returns 0 when no position was saved.
        this.savedInstanceState = savedInstanceState;
        if (savedInstanceState != null) {
            readerLibApplication.currentVideoPosition = savedInstanceState.getLong("position");
        }
    }

    /**
     * Analytics run on the download thread. The list refresh is put at the front of that queue so
     * it runs before pending downloads, and the refresh then returns to the UI thread by posting
     * to the content view.
     */
    @Override
    public void onCurrentPageChanged(int pageIndex) {
        // track page view
        readerLibApplication.downloadThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                trackPageView();
            }
        });


        if (VarsBase.useNavigationDrawer) {
            checkVisibilityWebViewBtn();
        }
        if (readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            adjustSizeOfArticleListView();
            if (pageViewArticleList != null &&
                    pageViewArticleList.getAdapter() != null) {
                readerLibApplication.downloadThreadHandler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        DownloadedContentSetManager currentIssueContentSet = currentIssueFeed.getIssueDcsm();
                        for (BoxLink currentArticleLink : getUniqueBoxesForFrameNo(pageView.getCurrentFrameIndex())) {
                            ContentArticle currentArticle = currentIssueContentSet.getContentArticle(currentArticleLink.url);
                            PageViewArticleListCell pageViewArticleListCell = articleListItemsCache.get(currentArticle);
                        }
                        findViewById(android.R.id.content).post(new Runnable() {
                            @Override
                            public void run() {
                                // Invalidating makes ListView query getCount and getView again for
                                // the new frame's articles.
                                pageViewArticleList.invalidateViews();
                                int count = pageViewArticleList.getAdapter().getCount();
                                if (count > 0) {
                                    showArticleList();
                                } else {
                                    hideArticleList();
                                }
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Fullscreen, play state and video position are reset only when the activity is really
     * finishing, not when it is being recreated. The video players are torn down and the PageView
     * thread stopped before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (this.isFinishing()) {
            readerLibApplication.isFullscreen = false;
            readerLibApplication.isPlay = false;
            readerLibApplication.currentVideoPosition = 0;
        }

        if (pageView != null) {
            if (pageView.getVideoPlayer() != null) {
                pageView.clearVideoPlayer();
                pageView.destroyVideoPlayer();
            }
            pageView.releaseResources();
            pageView.stopThread();
        }

        super.onDestroy();
    }

    @Override
    public void onDownloadError(IContent content, Exception exception) {
        dismissProgressDialog();
        super.onDownloadError(content, exception);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed only in fullscreen; every other key and case goes to the base
            // class.
            case KeyEvent.KEYCODE_BACK:
                if (readerLibApplication.isFullscreen) {
                    switchOffFullscreen();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        if (pageView != null)
            pageView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    /**
     * Saves the current page index. For every playing video the position is written under the same
     * key, so with several playing the last one in the list wins; onCreate reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageNo", pageView.getCurrentPageIndex());
        if (pageView.getVideoPlayer() != null) {
            for (VideoPlayer videoPlayer : pageView.getVideoPlayer()) {
                if (videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                    outState.putLong("position", videoPlayer.getPlayer().getPlayerControl().getCurrentPosition());
                }
            }
        }
    }

    @Override
    public void onThumbBarShow() {
        hideArticleList();
    }

    @Override
    protected void openPrintPage() {
        super.openPrintPage();
        pageView.openWebView();
    }

    @Override
    protected void prevPage() {
        super.prevPage();
        pageView.prevPage();
    }

    /**
     * Leaves the print viewer for the article list activity when no issue is selected, or the
     * issue is not page-only and the drawer does not open print pages by default. The selected
     * feed and article are cleared first.
     */
    @Override
    public void selectItem(Content item) {
        super.selectItem(item);
        if (readerLibApplication.currentSelectedIssue == null
                || (!readerLibApplication.currentSelectedIssue
                .isPageOnlyIssue() && !getNavigationDrawer()
                .shouldOpenPrintPageByDefault())) {

            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            startActivity(new Intent(getBaseContext(), readerLibApplication.getArticleListClass()));
            finish();
        }
    }

    @Override
    public void setCounterPage(String pageText, boolean allPageAvailable, boolean hidePageNumberView) {
        super.setCounterPage(pageText, allPageAvailable, hidePageNumberView);
    }

    /**
     * The list becomes visible only when the adapter has rows. Any earlier timer is cancelled
     * first. With hasTimer, a new hide runs after 3000 ms and is marshalled to the UI thread,
     * because Timer tasks run on their own thread; with false the list stays until something else
     * hides it.
     */
    public void showArticleList(Boolean hasTimer) {
        if (readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
        if (pageViewArticleList.getAdapter() != null &&
                pageViewArticleList.getAdapter().getCount() > 0) {
            pageViewArticleList.setVisibility(View.VISIBLE);
        }
        if (hideArticleListTimer != null) {
            hideArticleListTimer.cancel();
            hideArticleListTimer.purge();
        }
        if (hasTimer) {
            hideArticleListTimer = new Timer("PageViewHideTimer");
            hideArticleListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideArticleList();
                        }
                    });
                }
            }, 3000);
        }
        }
    }

    /**
     * Bringing the bars back also shows a hidden list and starts its hide timer.
     */
    @Override
    public void showBars() {
        super.showBars();
        if (pageViewArticleList != null &&
                readerLibApplication.dynamicConfigFile != null &&
                (readerLibApplication.dynamicConfigFile.isValid() &&
                        readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage()) &&
                pageViewArticleList.getVisibility() != View.VISIBLE) {
            showArticleList();
        }
    }

    /**
     * Asks every video player in PageView to switch its screen size; Back and the back key route
     * here while isFullscreen is set.
     */
    public void switchOffFullscreen() {
        Log.d(TAG, "Switch off");
        if (pageView != null) {
            for (VideoPlayer videoPlayer : pageView.getVideoPlayer()) {
                videoPlayer.switchSizeScreen();
            }
        }
    }

    /**
     * Turns the current frame's unique article links into list rows, with an optional header at
     * position 0 that shifts articles down by one. Example: with the header on and three articles,
     * getCount is 4, and position 2 maps to indexPath 1.
     */
    public class PageViewArticleListAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellToReturn = null;
            if(readerLibApplication.dynamicConfigFile != null &&
                    (readerLibApplication.dynamicConfigFile.isValid() &&
                            readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            LayoutInflater mInflater = getLayoutInflater();
            // The header is only ever placed at row 0, and only when the header flag is on.
            if (position == 0 && VarsBase.showHeaderOfArticleListOnPPVC) {
                if (articleListHeaderView == null) {
                    articleListHeaderView = mInflater.inflate(R.layout.pageviewarticlelistheader, parent, false);
                }
                cellToReturn = articleListHeaderView;
            } else {
                int indexPath = position;
                if (VarsBase.showHeaderOfArticleListOnPPVC) {
                    indexPath--;
                }
                ContentArticle currentArticle = articleForIndexPath(indexPath);
                PageViewArticleListCell pageViewArticleListCell = articleListItemsCache.get(currentArticle);
                // ListView only passes back a convertView of the same view type, so a recycled
                // view here is always an article cell, never the header.
                if (pageViewArticleListCell == null) {
                    pageViewArticleListCell = createPageViewArticleListCellForArticle(currentArticle, (PageViewArticleListCell) convertView);
                }
                cellToReturn = pageViewArticleListCell;
            }
            // Returning false lets the list still scroll. ACTION_DOWN cancels the pending hide
            // without scheduling a new one, and the scroll listener restarts it once scrolling
            // goes idle or flings.
            cellToReturn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            showArticleList(false);
                            break;
                    }
                    return false;
                }
            });
            }
            return cellToReturn;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Returns 0 when the config disables the list or the frame has no articles; the header is
         * counted only alongside at least one article, so an empty frame hides the list.
         */
        @Override
        public int getCount() {
            int cellCount = 0;
            if (readerLibApplication.dynamicConfigFile != null &&
                    (readerLibApplication.dynamicConfigFile.isValid() &&
                            readerLibApplication.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            ArrayList<BoxLink> currentVisibleItems = getUniqueBoxesForFrameNo(pageView.getCurrentFrameIndex());
            if (currentVisibleItems.size() > 0) {
                cellCount = currentVisibleItems.size();
                if (VarsBase.showHeaderOfArticleListOnPPVC)
                    cellCount++;
            }
            }
            return cellCount;
        }

        /**
         * Two view types keep ListView from recycling the header as an article cell or an article
         * cell as the header.
         */
        @Override
        public int getItemViewType(int position) {
            if (VarsBase.showHeaderOfArticleListOnPPVC && position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
