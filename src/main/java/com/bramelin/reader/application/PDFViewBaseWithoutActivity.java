/*
 * Runs the print-page (PDF) reading screen for a host ReaderActivityBase without being an Activity
 * itself, so the host forwards lifecycle, key, back and result callbacks to it. initPrintPageView
 * sets the layout and calls initializeData, which posts a task on the application's download
 * thread that loads the selected issue with this object as the display target. The loader then
 * calls onContentLoaded: the first callback for the issue feed runs init on the UI thread to build
 * the PDFHelper, adapter, pager and bars, and later callbacks for single ContentPDF pages render
 * into the page view tagged with that file's path. Page, fullscreen and playback state live in
 * fields of the application singleton, so they outlive this object.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFAdapter;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.lib.pdf.PDFViewPager;
import com.bramelin.reader.lib.repository.ConnectionManager;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.io.IOException;

/**
 * Acts as the download callback for the issue and its pages, and as the data source the thumbnail
 * bar asks for page thumbnails; nearly all page work is delegated to pdfHelper, which exists only
 * after init has run.
 */
public class PDFViewBaseWithoutActivity implements IDownloadedContentLoader, PageViewThumbnailBar.IPageViewThumbnailBarDataSource {

    public static final String TAG = PDFViewBaseWithoutActivity.class.getSimpleName();

    private ReaderActivityBase activity;
    /**
     * Read by initPrintPageView to restore the saved video position as a long.
     */
    private Bundle savedInstanceState;
    private ReaderLibApplicationBase app;

    private ContentFeed currentIssueFeed = null;
    /**
     * Guards onContentLoaded so init runs once per load of the issue feed; initializeData and
     * onActivityResult reset it to false before starting a new load.
     */
    private boolean currentIssueFeedLoaded = false;

    private PDFAdapter adapter;
    private PDFViewPager viewPager;

    private ViewGroup bottomBar;
    private PageViewThumbnailBar thumbnailBar;

    private PDFHelper pdfHelper;

    /**
     * Written by onSaveInstanceState; the same page is also copied into the application's
     * currentPage, which init reads when restoring.
     */
    public static final String STATE_CURRENT_PAGE = "current_page";
    public static final String STATE_CURRENT_VIDEO_POSITION = "position";

    public static final int DELAY_TIME = 2000;

    /**
     * Kept so a still-pending load posted by initializeData can be removed from the download
     * handler before a new one is posted.
     */
    private Runnable downloadDataTask = null;

    public PDFViewBaseWithoutActivity(ReaderActivityBase activity) {
        super();
        this.activity = activity;
    }

    /**
     * Clears the connection queue, removes the pending load task so a stale load cannot call back
     * into this object, then clears the application's loaded data.
     */
    private void clearDownloadDataTaskAndQueue() {
        Log.d(TAG, "Clear download data task and queue");
        ConnectionManager.getInstance().clearQueue();

        if (downloadDataTask != null) {
            activity.readerLibApplication.downloadThreadHandler.removeCallbacks(downloadDataTask);
        }
        activity.readerLibApplication.clearAll();
    }

    /**
     * Resets the application's playback flags before switching the players out of fullscreen, then
     * pauses and destroys them; used when Back is pressed during fullscreen video.
     */
    private void clearVideo() {
        activity.readerLibApplication.isFullscreen = false;
        activity.readerLibApplication.isPlay = false;
        activity.readerLibApplication.currentVideoPosition = 0;

        switchOffFullscreen();

        if (pdfHelper != null) {
            pdfHelper.pauseVideoPlayer();
            pdfHelper.destroyVideoPlayer();
        }
    }

    /**
     * Wrapped in runOnUiThread because onContentLoaded may be called from the download thread, and
     * all the view lookups and adapter setup here must run on the UI thread.
     */
    private void init() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                app = ReaderLibApplicationBase.getInstance();

                if (pdfHelper == null) {
                    pdfHelper = new PDFHelper(activity, PDFViewBaseWithoutActivity.this);
                }

                // With no available pages the pager and adapter are never set up, so
                // checkOrientationSettings and the page branch of onContentLoaded find them null
                // and do nothing.
                if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly() == null
                        || app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() <= 0) {
                    activity.dismissProgressDialog();
                    Toast.makeText(activity, "PDF fils not exist", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The orientation is handed to the helper before SetSizeAdapter, the same
                    // order checkOrientationSettings uses.
                    Configuration config = activity.getResources().getConfiguration();
                    pdfHelper.setCurrentOrientation(config.orientation);

                    pdfHelper.SetSizeAdapter();

                    pdfHelper.setCurrentIssueFeed(app.currentSelectedIssue);

                    viewPager = (PDFViewPager) activity.findViewById(R.id.pager);
                    bottomBar = (ViewGroup) activity.findViewById(R.string.pageViewBottomBarId);
                    thumbnailBar = (PageViewThumbnailBar) activity.findViewById(R.string.pageViewThumbnailBarId);

                    setTopBar();

                    // Captured before any restore below; it is the page kept when the application
                    // holds no page to restore.
                    int currentPage = pdfHelper.getCurrentPage();
                    // The adapter is built only once; a repeated init reuses the existing pager
                    // and listener, and onDestroy sets adapter to null so the next init builds a
                    // fresh one.
                    if (adapter == null && viewPager != null) {
                        adapter = new PDFAdapter(activity, PDFViewBaseWithoutActivity.this);

                        viewPager.setAdapter(adapter);

                        pdfHelper.setViewPager(viewPager);
                        pdfHelper.setBottomBar(bottomBar);
                        pdfHelper.seekBarSetMax();

                        pdfHelper.setPageViewThumbnailBar(thumbnailBar);

                        viewPager.addOnPageChangeListener(change);

                        // Selecting the item a pager already shows does not notify the listener,
                        // so when starting on page 0 the selection work (bars, seek bar, articles,
                        // tracking) is run by hand.
                        if (app.currentPage == 0) {
                            change.onPageSelected(0);
                        }
                    }
                    // The application's page (set by onSaveInstanceState or initSearchPrintPage)
                    // wins only when the helper has no page yet; e.g. app.currentPage 5 and helper
                    // -1 opens page 5, while a helper already on page 2 stays on 2.
                    if (app.currentPage != -1 && pdfHelper.getCurrentPage() == -1) {
                        pdfHelper.setCurrentPage(app.currentPage);
                        pdfHelper.setCurrentPageForAdapter(app.currentPage);
                    } else {
                        pdfHelper.setCurrentPageForAdapter(currentPage);
                        pdfHelper.setCurrentPage(currentPage);
                    }
                    pdfHelper.SetCurrentPage();
                    pdfHelper.initListArticles();
                    pdfHelper.runArticleList();

                    pdfHelper.preloadImageTileThumbs_LoadThread();

                    // A missing icon asset is only logged, so the rest of init still runs.
                    try {
                        pdfHelper.setVideoBoxIcon(ReaderLibApplicationBase.BitmapFromAsset("PlayVideoIcon.png"));
                        pdfHelper.setAudioBoxIcon(ReaderLibApplicationBase.BitmapFromAsset("PlayAudioIcon.png"));
                    } catch (IOException e) {
                        Log.d(TAG, "Error: " + e.getMessage());
                    }

                    // Playback flags survive recreation in the application, so video playing
                    // fullscreen before is restarted in the saved box and every shared player is
                    // switched back to full size.
                    if (activity.readerLibApplication.isPlay && activity.readerLibApplication.isFullscreen) {
                        pdfHelper.playMp4VideoInBox(activity.readerLibApplication.currentBox, activity.readerLibApplication.currentIndexForBox);
                        for (VideoPlayer vp : pdfHelper.sharedVideoPlayers) {
                            if (activity.readerLibApplication.isFullscreen) {
                                vp.switchSizeScreen();
                            }
                        }
                    }

                    // The progress dialog shown during loading is dismissed only once the pager is
                    // ready.
                    activity.dismissProgressDialog();

                    activity.getNavigationDrawer().autoOpenDrawer();
                }
            }
        });
    }

    /**
     * Returns early until init has built the helper, adapter and pager, so the call made from
     * onContentLoaded before the first init does nothing; orientations other than landscape and
     * portrait leave the layout unchanged.
     */
    public void checkOrientationSettings() {
        if (pdfHelper == null || adapter == null || viewPager == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    pdfHelper.setCurrentOrientation(Configuration.ORIENTATION_LANDSCAPE);
                    pdfHelper.SetSizeAdapter();
                    pdfHelper.seekBarSetMax();
                    pdfHelper.getViewPager().getAdapter().notifyDataSetChanged();
                } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pdfHelper.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
                    pdfHelper.SetSizeAdapter();
                    pdfHelper.seekBarSetMax();
                    pdfHelper.getViewPager().getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Listener added to the pager by init; each page selection drives the bars, box autoplay, seek
     * bar, article list, page tracking and view cleanup.
     */
    ViewPager.OnPageChangeListener change = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Runs first so getCurrentPDF below returns the newly selected page.
            pdfHelper.SetCurrentPage();

            // Unless hiding is blocked, visible bars get their hide timer restarted and hidden
            // bars are shown and then hidden again.
            if (!pdfHelper.isBlockHideBar()) {
                if (pdfHelper.isBarsShow()) {
                    pdfHelper.delayHideBars();
                } else {
                    pdfHelper.showAndHideBars();
                }
            }
            // Page views are found by the local file path tag of their PDF; a view that is not
            // attached yet simply skips box autoplay.
            View v = viewPager.findViewWithTag(((pdfHelper.getCurrentPDF().getLocalFilePath())));
            if (v != null) {
                PDFView pdf2D = (PDFView) v.findViewById(R.id.image);
                pdf2D.runAutoPlayBoxs();
            }

            if (VarsBase.useNavigationDrawer) {
                checkVisibilityWebViewBtn();
            }

            pdfHelper.getSeekBar().setProgress(position);
            pdfHelper.getSeekBar().setEnabled(true);
            pdfHelper.runArticleList();
            pdfHelper.trackPageView();
            pdfHelper.removeNotUsedView();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Only when the drawer opened a search result: finds the index of the target PDF by ID among
     * the paid pages and stores it as the application's current page, which init then restores;
     * e.g. a match at index 3 sets currentPage 3.
     */
    private void initSearchPrintPage(IContent content) {
        if (content.getContentType() == ContentType.issue) {
            if (activity.readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_SEARCH_PRINT_PAGE_CONTENT) {
                ContentFeed issue = (ContentFeed) content;
                for (int i = 0; i < issue.getIssuePDFPagesArrayWithPaidOnly().size(); i++) {
                    if (activity.readerLibApplication.updatePrintPageCurrentPage && activity.readerLibApplication.clickHolder.getPdfToOpen().getID().equals(issue.getIssuePDFPagesArrayWithPaidOnly().get(i).getID())) {
                        activity.readerLibApplication.currentPage = i;
                        // The flag is cleared on the first match so later loads of the same issue
                        // do not jump back to the search result.
                        activity.readerLibApplication.updatePrintPageCurrentPage = false;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Video is reset before and after the move; swiping is enabled again even when already on the
     * first page, where nextIndex is -1 and the pager does not move.
     */
    private void prevPrintPage() {
        if ((pdfHelper != null) && (pdfHelper.getViewPager() != null)) {
            int nextIndex = pdfHelper.getViewPager().getCurrentItem() - 1;
            pdfHelper.moveVideoPosition(0, 0);

            pdfHelper.getViewPager().setSwipeable(true);
            if (nextIndex > -1) {
                pdfHelper.getViewPager().setCurrentItem(nextIndex);
                getPdfHelper().moveVideoPosition(0, 0);
            }
        }
    }

    /**
     * Bounded by the helper's page count: with size 10 and current item 9, nextIndex 10 is out of
     * range and nothing moves.
     */
    private void nextPrintPage() {
        if ((pdfHelper != null) && (pdfHelper.getViewPager() != null)) {
            int nextIndex = pdfHelper.getViewPager().getCurrentItem() + 1;
            pdfHelper.moveVideoPosition(0, 0);

            pdfHelper.getViewPager().setSwipeable(true);
            if ((nextIndex < pdfHelper.getSize()) && (nextIndex > -1)) {
                pdfHelper.getViewPager().setCurrentItem(nextIndex);
                getPdfHelper().moveVideoPosition(0, 0);
            }
        }
    }

    /**
     * With no selected issue the host activity is finished; otherwise any earlier load is
     * cancelled and a new one is posted on the download thread, whose callbacks arrive in
     * onContentLoaded and onDownloadError.
     */
    protected void initializeData() {
        Log.d(TAG, "Initialized data");
        currentIssueFeed = activity.readerLibApplication.currentSelectedIssue;
        currentIssueFeedLoaded = false;

        if (currentIssueFeed == null) {
            activity.finish();
            return;
        }

        if (currentIssueFeed != null) {
            clearDownloadDataTaskAndQueue();
            downloadDataTask = new Runnable() {
                @Override
                public void run() {
                    currentIssueFeed.startLoadingWithDisplayTarget(PDFViewBaseWithoutActivity.this, false, 0);
                }
            };
            activity.readerLibApplication.downloadThreadHandler.post(downloadDataTask);
        }
    }

    public int getLayoutResId() {
        return R.layout.pdfview;
    }
    /**
     * Uses pdfHelper, so it must run after the helper exists, as it does inside init; the front
     * button finishes the activity that owns the clicked view.
     */
    public void setTopBar() {
        if (activity != null) {
            ViewGroup topBar = (ViewGroup) activity.findViewById(R.string.pageViewTopBarId);
            if (topBar != null) {
                pdfHelper.setCurrentTopBar(topBar);
                ImageButton buttonFront = (ImageButton) activity.findViewById(R.string.pageViewTopBar_ButtonFrontId);
                ImageButton buttonWeb = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonWebId);

                ImageButton buttonPrev = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonPrevId);
                buttonPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prevPrintPage();
                    }
                });

                ImageButton buttonNext = (ImageButton) topBar.findViewById(R.string.pageViewTopBar_ButtonNextId);
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextPrintPage();
                    }
                });

                buttonFront.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity a = (Activity) v.getContext();
                        a.finish();
                    }
                });

                // Page-only issues get a hidden web button, and only other issue types get the
                // listener that switches to web content.
                if (buttonWeb != null) {
                    if (ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() == ContentFeed.IssueType.pageOnly) {
                        buttonWeb.setVisibility(View.INVISIBLE);
                    }
                    if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null && ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() != ContentFeed.IssueType.pageOnly) {
                        buttonWeb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openWebView();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * onDestroy tears down the pager and video players before the drawer is told to open the issue
     * as different content.
     */
    private void openWebView() {
        onDestroy();
        activity.readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
        activity.readerLibApplication.clickHolder.setIsOpened(false);
        activity.getNavigationDrawer().runOpenContent();
    }

    protected void checkVisibilityWebViewBtn() {
        activity.checkVisibilityWebViewBtn();
    }

    /**
     * Calls switchSizeScreen on every shared player, the same call init uses to put players back
     * into fullscreen after a restore.
     */
    public void switchOffFullscreen() {
        if (pdfHelper != null) {
            for (VideoPlayer vp : pdfHelper.sharedVideoPlayers) {
                vp.switchSizeScreen();
            }
        }
    }

    /**
     * Marks the application as in print-page mode and sets the layout whose ids init looks up
     * later; the audio player is attached before loading starts.
     */
    public void initPrintPageView() {
        activity.readerLibApplication.isPrintPage = true;
        activity.setContentView(R.layout.drawer_printpage_without_activity);

        if (savedInstanceState != null) {
            PDFViewBaseWithoutActivity.this.savedInstanceState = savedInstanceState;
            activity.readerLibApplication.currentVideoPosition = savedInstanceState.getLong(PDFViewBaseWithoutActivity.STATE_CURRENT_VIDEO_POSITION);
        }

        activity.AttachAudioPlayer();

        initializeData();
    }

    protected void onPause() {
        activity.dismissProgressDialog();
    }

    /**
     * Video resumes only once init has created the helper.
     */
    protected void onResume() {
        if (pdfHelper != null) {
            pdfHelper.resumeVideoPlayer();
        }
    }

    /**
     * Result code 0 (Activity.RESULT_CANCELED) finishes the host. Any other result shows a
     * non-cancelable progress dialog, clears the loaded data and reloads the selected issue
     * directly on the calling thread instead of through the download handler.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0) {
            activity.finish();
            return;
        } else {
            currentIssueFeedLoaded = false;

            Util.getProgressDialog(activity);
            activity.progressDialog = ProgressDialog.show(activity, "", "Loading...", true, false);

            activity.readerLibApplication.clearAll();

            currentIssueFeed = activity.readerLibApplication.currentSelectedIssue;

            currentIssueFeed.startLoadingWithDisplayTarget(PDFViewBaseWithoutActivity.this, false, 0);
        }
    }

    /**
     * Back during fullscreen video only leaves the video and consumes the event; every other key,
     * and Back otherwise, goes to the host.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activity.readerLibApplication.isFullscreen) {
                clearVideo();
                return true;
            }
            return activity.onKeyDown(keyCode, event);
        }

        return activity.onKeyDown(keyCode, event);
    }

    /**
     * Nothing is saved before init has created the helper.
     */
    protected void onSaveInstanceState(Bundle outState) {
        if (pdfHelper != null) {
            outState.putInt(STATE_CURRENT_PAGE, pdfHelper.getCurrentPage());
            ReaderLibApplicationBase.getInstance().currentPage = pdfHelper.getCurrentPage();
        }
    }

    /**
     * A failed page hides the progress bar in its view, found by file path tag; any other failed
     * content, such as the issue feed itself, is passed to the host.
     */
    @Override
    public void onDownloadError(IContent feed, Exception exception) {
        if (exception != null) {
            Log.d(TAG, "Error: " + exception.getMessage());
        }
        activity.dismissProgressDialog();

        if (feed instanceof ContentPDF) {
            View currentView = pdfHelper.getViewPager().findViewWithTag(((ContentPDF) feed).getLocalFilePath());
            if (currentView != null) {
                PDFView pdf2D = (PDFView) currentView.findViewById(R.id.image);
                if (pdf2D != null) {
                    pdf2D.getProgressBar().setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (activity != null) {
                activity.onDownloadError(feed, exception);
            }
        }
    }

    protected void nextPage() {
        nextPrintPage();
    }

    protected void prevPage() {
        prevPrintPage();
    }

    /**
     * Handles two kinds of callback: the first one for the issue feed that initializeData loads,
     * and later ones for single pages that must be drawn into their views.
     */
    @Override
    public void onContentLoaded(IContent content) {
        activity.readerLibApplication.clearWebHistory = false;

        // Compares by identity, so only the exact feed object loaded by initializeData starts
        // init, and only once thanks to the loaded flag.
        if (content == currentIssueFeed && !currentIssueFeedLoaded) {
            boolean isPagesExist = Util.checkPrintPagesExist(content);
            // An issue with print pages is initialised after its search target page is resolved; a
            // page-only issue is initialised anyway; any other issue is opened as web content
            // instead.
            if (isPagesExist) {
                initSearchPrintPage(content);
                checkOrientationSettings();
                currentIssueFeedLoaded = true;

                init();

            } else if (currentIssueFeed.isPageOnlyIssue()) {
                checkOrientationSettings();
                currentIssueFeedLoaded = true;

                init();
            } else {
                openWebView();
            }
        }

        // Pages that finish loading before init has set up the pager are not drawn here.
        if (pdfHelper != null && content instanceof ContentPDF && pdfHelper.getViewPager() != null && pdfHelper.getViewPager().getAdapter() != null) {
            PDFViewPager vPager = pdfHelper.getViewPager();
            ContentPDF pdf = (ContentPDF) content;
            View currentView = vPager.findViewWithTag((pdf.getLocalFilePath()));
            int pos = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().indexOf(pdf);

            // In landscape, a page that is not a left page and has no view of its own is drawn
            // into the view of the page before it; e.g. right page at index 5 looks up index 4's
            // view and calls setPdfPage(4, view, false).
            if (!pdf.isLeftPage() && currentView == null && pdfHelper.getCurrentOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                pos = pos - 1;
                if (pos > -1) {
                    ContentPDF previousPdf = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(pos);
                    currentView = pdfHelper.getViewPager().findViewWithTag((previousPdf.getLocalFilePath()));
                }
            }

            if (currentView != null) {
                PDFView webView = (PDFView) currentView.findViewById(R.id.image);
                if (webView != null) {
                    // The last argument is true only in portrait, where pos is the page's own
                    // index.
                    if (pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                        pdfHelper.setPdfPage(pos, webView, true);
                    } else {
                        pdfHelper.setPdfPage(pos, webView, false);
                    }
                }
            }
        }

        // Every loaded content is offered to the helper's box handling once the helper exists,
        // whatever branch ran above.
        if (pdfHelper != null) {
            pdfHelper.waitForBoxs(content);
        }
    }

    /**
     * Playback flags are reset only when the host is really finishing, so recreation after a
     * configuration change keeps the state that init uses to restart fullscreen video.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (activity.isFinishing()) {
            activity.readerLibApplication.isFullscreen = false;
            activity.readerLibApplication.isPlay = false;
            activity.readerLibApplication.currentVideoPosition = 0;
        }

        // Dropping the adapter makes the next init build a new one; the pager field itself is
        // kept.
        if (pdfHelper != null && viewPager != null) {
            viewPager.removeAllViews();
            adapter = null;

            pdfHelper.pauseVideoPlayer();
            pdfHelper.destroyVideoPlayer();
        }
    }

    /**
     * Outside fullscreen video, tells the drawer to reopen the full issue list with no selected
     * position, expands the slider and, when the drawer has too little room for groups, clicks the
     * group stored in the click holder.
     */
    public void onBackPressed() {
        if (activity.readerLibApplication.isFullscreen) {
            clearVideo();
        } else {
            if (activity != null && activity.readerLibApplication.clickHolder != null) {
                activity.readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_ALL_ISSUE);
                activity.readerLibApplication.clickHolder.setIsOpened(false);
                activity.readerLibApplication.clickHolder.setPosition(-1);
                activity.getNavigationDrawer().runOpenContent();

                if (VarsBase.useNavigationDrawer) {
                    ViewGroup sliderLayout = (ViewGroup) activity.findViewById(R.id.slider_layout);
                    if (sliderLayout != null) {
                        ((SliderLayout) sliderLayout).expandView();
                    }
                    if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                        GroupItem item = Util.getGroupByID(activity.readerLibApplication.clickHolder.getGroupId(), activity.readerLibApplication.items);
                        if (item != null) {
                            activity.getNavigationDrawer().groupItemPerformClick(item, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps at most the views that removeNotUsedView(3) leaves in the pager, then asks the runtime
     * to collect garbage.
     */
    public void onLowMemory() {
        Log.d(TAG, "Low memory");
        activity.onLowMemory();

        if (pdfHelper != null && pdfHelper.getViewPager() != null) {
            pdfHelper.removeNotUsedView(3);
        }
        System.gc();
    }

    public PDFHelper getPdfHelper() {
        return pdfHelper;
    }

    /**
     * Delegates to the helper, so thumbnails can be requested only after init has created it.
     */
    @Override
    public boolean getThumbsForFrame(int pageNumber, boolean isRemoveThread, ImageTile[] panel) {
        return pdfHelper.getThumbsForFrame(pageNumber, isRemoveThread, panel);
    }

    /**
     * Page counter display belongs to the host activity.
     */
    public void setCounterPage(String message, boolean isShowCounter, boolean isAnimation) {
        activity.setCounterPage(message, isShowCounter, isAnimation);
    }
}
