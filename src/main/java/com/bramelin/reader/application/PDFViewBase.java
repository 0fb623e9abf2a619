/*
 * Shows the pages of the currently selected issue in a paging view, with top, bottom, seek and
 * thumbnail bars driven through a shared PDFHelper. initializeData starts loading the issue feed
 * behind a progress dialog, and the first onContentLoaded for that feed runs init, which wires the
 * helper, adapter, bars and page listener on the UI thread. Later onContentLoaded calls for single
 * pages render each page into the pager view tagged with its file path. Every page change goes
 * through the change listener, which keeps the helper, bars, seek bar and autoplay boxes in step.
 * Video fullscreen, play and position flags live on the application object, so they survive
 * recreation and are reset when the activity finishes or back leaves fullscreen.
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

import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.pdf.PDFAdapter;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.lib.pdf.PDFViewPager;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.io.IOException;

public class PDFViewBase
        extends ReaderActivityBase
        implements IDownloadedContentLoader, PageViewThumbnailBar.IPageViewThumbnailBarDataSource {
    //region static

    public static final String TAG = PDFViewBase.class.getSimpleName();
    public static final String STATE_CURRENT_PAGE = "current_page";
    /**
     * Bundle key for the position of a playing video; onCreate copies it back into the
     * application's currentVideoPosition.
     */
    public static final String STATE_CURRENT_VIDEO_POSITION = "position";
    public static final int DELAY_TIME = 2000;

    //endregion

    //region fields

    private PDFHelper pdfHelper;
    /**
     * Kept only when onCreate receives a non-null bundle.
     */
    private Bundle savedInstanceState;
    /**
     * Assigned inside init on the UI thread; onContentLoaded reads it when rendering pages, which
     * is only reached once init has created the pager and adapter.
     */
    private ReaderLibApplicationBase app;

    //endregion

    private ViewGroup bottomBar;
    private PageViewThumbnailBar thumbnailBar;
    private PDFViewPager viewPager;
    private PDFAdapter adapter;

    /**
     * Only onPageSelected does work; it receives the newly selected pager index.
     */
    ViewPager.OnPageChangeListener change = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The helper's page state is synced first, because the bar, seek bar and article list
            // calls below read it.
            pdfHelper.SetCurrentPage();
            // While bars are blocked they are left alone; shown bars get their hide delay
            // restarted, and hidden bars are shown and then scheduled to hide.
            if (!pdfHelper.isBlockHideBar()) {
                if (pdfHelper.isBarsShow()) {
                    pdfHelper.delayHideBars();
                } else {
                    pdfHelper.showAndHideBars();
                }
            }

            // Page views are tagged with their PDF's local file path, so this finds the current
            // page's view only once the pager has created it.
            View v = viewPager.findViewWithTag(pdfHelper.getCurrentPDF().getLocalFilePath());
            if (v != null) {
                PDFView pdfView = (PDFView) v.findViewById(R.id.image);
                pdfView.runAutoPlayBoxs();
            }

            if (VarsBase.useNavigationDrawer) {
                checkVisibilityWebViewBtn();
            }

            // Seek bar progress mirrors the pager index, so selecting index 4 sets progress 4.
            pdfHelper.getSeekBar().setProgress(arg0);
            pdfHelper.runArticleList();
            pdfHelper.trackPageView();
            pdfHelper.removeNotUsedView();
        }
    };

    /**
     * Resets the shared fullscreen, play and position state so a later init does not resume
     * fullscreen playback, then takes the players out of fullscreen and pauses and destroys them.
     */
    private void clearVideo() {
        readerLibApplication.isFullscreen = false;
        readerLibApplication.isPlay = false;
        readerLibApplication.currentVideoPosition = 0;

        switchOffFullscreen();

        if (pdfHelper != null) {
            this.pdfHelper.pauseVideoPlayer();
            this.pdfHelper.destroyVideoPlayer();
        }
    }

    //region init

    private void init() {
        // Runs on the UI thread because it looks up and changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app = ReaderLibApplicationBase.getInstance();
                // The helper is created once and reused by later init calls, for example after
                // onActivityResult reloads the issue.
                if (pdfHelper == null)
                    pdfHelper = new PDFHelper(PDFViewBase.this, null);

                // Only available pages count; with none, the dialog is dismissed and a toast is
                // shown instead.
                if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {

                    // Orientation is set before SetSizeAdapter, the same order
                    // checkOrientationSettings uses.
                    Configuration newConfig = (Configuration) getResources().getConfiguration();
                    pdfHelper.setCurrentOrientation(newConfig.orientation);
                    pdfHelper.SetSizeAdapter();
                    pdfHelper.setCurrentIssueFeed(app.currentSelectedIssue);
                    viewPager = (PDFViewPager) findViewById(R.id.pager);
                    // These bars are looked up with ids declared as string resources.
                    bottomBar = (ViewGroup) findViewById(R.string.pageViewBottomBarId);
                    thumbnailBar = (PageViewThumbnailBar) findViewById(R.string.pageViewThumbnailBarId);

                    setTopBar();
                    // Captured before the adapter is created; used below when no page needs
                    // restoring from the application.
                    int pageNum = pdfHelper.getCurrentPage();
                    // Adapter, helper wiring and listener are set up only on the first init; a
                    // repeated init skips this block and so never adds the listener twice.
                    if (adapter == null) {
                        adapter = new PDFAdapter(PDFViewBase.this, null);
                        viewPager.setAdapter(adapter);

                        pdfHelper.setViewPager(viewPager);
                        pdfHelper.setBottomBar(bottomBar);
                        pdfHelper.seekBarSetMax();
                        pdfHelper.setPageViewThumbnailBar(thumbnailBar);

                        viewPager.addOnPageChangeListener(change);

                        // A ViewPager does not call the listener for the item it shows when the
                        // adapter is set, so page 0 is selected by hand here.
                        if (app.currentPage == 0)
                            change.onPageSelected(0);
                    }

                    // A page stored on the application (for example 5) is restored only when the
                    // helper holds none (-1); otherwise the helper's own page is kept.
                    if (app.currentPage != -1 && pdfHelper.getCurrentPage() == -1) {
                        pdfHelper.setCurrentPage(app.currentPage);
                        pdfHelper.setCurrentPageForAdapter(app.currentPage);
                    } else {
                        pdfHelper.setCurrentPageForAdapter(pageNum);
                        pdfHelper.setCurrentPage(pageNum);
                    }

                    pdfHelper.SetCurrentPage();
                    pdfHelper.initListArticles();
                    pdfHelper.runArticleList();


                    pdfHelper.preloadImageTileThumbs_LoadThread();


                    // A missing icon asset only logs the error, and init carries on.
                    try {
                        pdfHelper.setVideoBoxIcon(ReaderLibApplicationBase.BitmapFromAsset("PlayVideoIcon.png"));
                        pdfHelper.setAudioBoxIcon(ReaderLibApplicationBase.BitmapFromAsset("PlayAudioIcon.png"));
                    } catch (IOException ex) {
                        Log.d(TAG, "Error: " + ex.getMessage());
                    }

                    // Both flags are still set only when the activity was recreated mid-playback,
                    // since onDestroy and clearVideo reset them otherwise; the current box is
                    // replayed and each shared player is switched to fullscreen size.
                    if (readerLibApplication.isPlay && readerLibApplication.isFullscreen) {
                        pdfHelper.playMp4VideoInBox(readerLibApplication.currentBox, readerLibApplication.currentIndexForBox);

                        for (VideoPlayer videoPlayer : pdfHelper.sharedVideoPlayers) {
                            if (readerLibApplication.isFullscreen) {
                                videoPlayer.switchSizeScreen();
                            }
                        }
                    }

                    dismissProgressDialog();
                    // The drawer is opened only after the pages are set up and the dialog is gone.
                    getNavigationDrawer().autoOpenDrawer();
                } else {
                    dismissProgressDialog();
                    Toast.makeText(PDFViewBase.this, "PDF fils not exist", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //endregion

    private boolean nextPrintPage() {
        // Moves the pager one item forward and returns false at the end. With 10 items and the
        // pager on item 9, 10 is not below 10, so it stays put. The video position is reset even
        // when no move happens.
        int currentPage = pdfHelper.getViewPager().getCurrentItem();

        currentPage++;
        pdfHelper.moveVideoPosition(0f, 0f);
        if (currentPage < pdfHelper.getSize() && currentPage > -1) {
            pdfHelper.getViewPager().setCurrentItem(currentPage);
            return true;
        } else {
            return false;
        }
    }

    private void openWebView() {
        // Finishes this activity after starting the article list.
        Intent i = new Intent(getApplicationContext(), app.getArticleListClass());
        startActivity(i);
        finish();
    }

    /**
     * Moves the pager one item back; on item 0 the target is -1, so it returns false and stays
     * put.
     */
    private boolean prevPrintPage() {
        int currentPage = pdfHelper.getViewPager().getCurrentItem();
        currentPage--;
        pdfHelper.moveVideoPosition(0f, 0f);
        if (currentPage > -1) {
            pdfHelper.getViewPager().setCurrentItem(currentPage);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-applies the current orientation to the helper, then rebuilds adapter size and seek bar
     * maximum. On the first feed load it runs before init, so the guard below makes it do nothing.
     */
    public void checkOrientationSettings() {

        if (this.pdfHelper == null || this.adapter == null || this.viewPager == null)
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Any orientation other than landscape or portrait leaves the settings unchanged.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    pdfHelper.setCurrentOrientation(Configuration.ORIENTATION_LANDSCAPE);
                    pdfHelper.SetSizeAdapter();
                    pdfHelper.seekBarSetMax();
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    pdfHelper.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
                    pdfHelper.SetSizeAdapter();
                    pdfHelper.seekBarSetMax();
                }
            }
        });
    }

    @Override
    protected void checkVisibilityWebViewBtn() {

        super.checkVisibilityWebViewBtn();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pdfview;
    }

    /**
     * Null until init or a video reset path has created it.
     */
    public PDFHelper getPdfHelper() {
        return pdfHelper;
    }

    @Override
    public boolean getThumbsForFrame(int frameIndex,
                                     boolean atFullHeight,
                                     ImageTile[] outputThumbs) {
        // Thumbnail bar data source; it needs the helper that init creates.
        return pdfHelper.getThumbsForFrame(
                frameIndex, atFullHeight, outputThumbs);
    }

    /**
     * The issue feed whose load triggers init; onContentLoaded matches it by reference.
     */
    private ContentFeed currentIssueFeed;
    /**
     * Makes init run once per load of the feed; cleared by initializeData and by the reload in
     * onActivityResult.
     */
    private boolean currentIssueFeedLoaded = false;

    @Override
    protected void initializeData() {
        Log.d(TAG, "Initialize data");

        this.currentIssueFeed = this.readerLibApplication.currentSelectedIssue;
        this.currentIssueFeedLoaded = false;

        // Without a selected issue there is nothing to show.
        if (this.currentIssueFeed == null) {
            finish();
            return;
        }

        if (this.currentIssueFeed != null) {
            Util.getProgressDialog(this);
            // This dialog is dismissed by init, onDownloadError or onPause.
            progressDialog = ProgressDialog.show(this, "", "Loading...", true, false);
            // Loading is posted to the application's download thread handler, and results come
            // back through onContentLoaded and onDownloadError on this activity.
            this.readerLibApplication.downloadThreadHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            currentIssueFeed.startLoadingWithDisplayTarget(PDFViewBase.this, Boolean.valueOf(false), 0);
                        }
                    });
        }
    }



    @Override
    protected void nextPage() {
        super.nextPage();
        // The base class handles its own step first; then the pager moves one item forward.
        nextPrintPage();
    }

    /**
     * resultCode == 0 finishes this activity, any other result reloads the current issue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 0) {
            finish();
        } else {
            this.currentIssueFeedLoaded = false;

            Util.getProgressDialog(this);
            progressDialog = ProgressDialog.show(this, "", "Loading...", true, false);

            // The application is cleared before the selected issue is re-read and reloaded.
            readerLibApplication.clearAll();
            currentIssueFeed = readerLibApplication.currentSelectedIssue;

            // Unlike initializeData, this load starts on the calling thread, not through the
            // download handler.
            currentIssueFeed.startLoadingWithDisplayTarget(
                    this, Boolean.valueOf(false), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // In fullscreen video, back only leaves the video and keeps this activity open.
        if (readerLibApplication.isFullscreen) {
            clearVideo();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onContentLoaded(final IContent content) {
        Log.d(TAG, "OnContent loaded");

        this.readerLibApplication.clearWebHistory = false;

        // Only the first callback for the current feed triggers setup; later callbacks for the
        // same feed skip it.
        if (content == this.currentIssueFeed && !this.currentIssueFeedLoaded) {
            Log.d(TAG, "Init");

            checkOrientationSettings();
            this.currentIssueFeedLoaded = true;
            init();
        }

        // Single pages are rendered only after init has given the helper a pager with an adapter.
        if (pdfHelper != null && content instanceof ContentPDF && pdfHelper.getViewPager() != null && pdfHelper.getViewPager().getAdapter() != null) {

            PDFViewPager viewPager = pdfHelper.getViewPager();
            ContentPDF pdf = (ContentPDF) content;
            View view = viewPager.findViewWithTag(pdf.getLocalFilePath());
            ContentPDF pdfLeft = null;

            // Position of this page among the available pages, or -1 if it is not among them.
            int index = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().indexOf(pdf);

            // In landscape a right page is shown in the view tagged with its left neighbour
            if (!pdf.isLeftPage() && view == null) {
                if (pdfHelper.getCurrentOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                    // Example: a right page at index 3 looks for the view tagged with index 2's
                    // path and is rendered with index 2.
                    pdfLeft = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(index - 1);
                    view = pdfHelper.getViewPager().findViewWithTag(pdfLeft.getLocalFilePath());
                    index -= 1;
                }
            }

            if (view != null) {
                Log.d(TAG, "Item");
                PDFView pdfView = (PDFView) view.findViewById(R.id.image);

                if (pdfView != null) {
                    Log.d(TAG, "Start loading image");
                    // The last argument tells setPdfPage whether the view shows one page
                    // (portrait) or a pair.
                    pdfHelper.setPdfPage(index, pdfView, pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT);
                }
            }

        }

        if (pdfHelper != null) {
            // Called for every loaded content, the feed included, whenever the helper exists.
            this.pdfHelper.waitForBoxs(content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Only the video position is restored here; the page comes back through the application's
        // currentPage.
        if (savedInstanceState != null) {
            this.savedInstanceState = savedInstanceState;
            readerLibApplication.currentVideoPosition = savedInstanceState.getLong(STATE_CURRENT_VIDEO_POSITION);
        }

        readerLibApplication.isPrintPage = true;

        setContentView(getLayoutResId());

        // Attached after setContentView, so the layout exists first.
        super.AttachAudioPlayer();
    }

    @Override
    protected void onDestroy() {
        // The flags are kept across a configuration change, so init can resume fullscreen
        // playback; they are reset only when the activity is really finishing.
        if (this.isFinishing()) {
            readerLibApplication.isFullscreen = false;
            readerLibApplication.isPlay = false;
            readerLibApplication.currentVideoPosition = 0;
        }

        if (pdfHelper != null && viewPager != null) {
            // Views are removed and the adapter dropped, so a recreated activity builds a new
            // adapter in init.
            viewPager.removeAllViews();
            adapter = null;

            pdfHelper.pauseVideoPlayer();
            pdfHelper.destroyVideoPlayer();
        }

        super.onDestroy();
    }

    @Override
    public void onDownloadError(final IContent content, Exception e) {

        if (e != null)
            Log.d(TAG, "Error: " + e.getMessage());

        // The loading dialog is closed for any error.
        dismissProgressDialog();

        // Only page downloads have a view whose spinner must be hidden; errors of other content
        // (the issue feed) go to ReaderActivityBase, which opens the login screen on 521.
        if (content instanceof ContentPDF) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = pdfHelper.getViewPager().findViewWithTag(((ContentPDF) content).getLocalFilePath());
                    if (v != null) {
                        PDFView pdfView = (PDFView) v.findViewById(R.id.image);
                        if (pdfView != null)
                            pdfView.getProgressBar().setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            super.onDownloadError(content, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen video, back leaves the video and the key is consumed; all other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (readerLibApplication.isFullscreen) {
                clearVideo();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "Low memory");

        super.onLowMemory();

        if (pdfHelper != null && pdfHelper.getViewPager() != null) {
            // On low memory, page views are pruned through the helper, and then garbage collection
            // is requested.
            pdfHelper.removeNotUsedView(3);
        }

        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A dialog left open would outlive the paused activity.
        dismissProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pdfHelper != null) {
            this.pdfHelper.resumeVideoPlayer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pdfHelper != null) {
            // The page is stored both in the bundle and on the application singleton; init reads
            // the singleton's value on the next start.
            outState.putInt(STATE_CURRENT_PAGE, pdfHelper.getCurrentPage());
            ReaderLibApplicationBase.getInstance().currentPage = pdfHelper.getCurrentPage();

            if (pdfHelper.sharedVideoPlayers != null && pdfHelper.sharedVideoPlayers.size() > 0) {
                for (VideoPlayer videoPlayer : this.pdfHelper.sharedVideoPlayers) {
                    // Only playing players are saved; if several are playing, the last one's
                    // position wins.
                    if (videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                        outState.putLong(STATE_CURRENT_VIDEO_POSITION, videoPlayer.getPlayer().getPlayerControl().getCurrentPosition());
                    }
                }
            }
        }
    }

    @Override
    protected void openPrintPage() {
        super.openPrintPage();
        // The video position is reset before the article list replaces this activity.
        pdfHelper.moveVideoPosition(0f, 0f);
        openWebView();
    }

    @Override
    protected void prevPage() {
        super.prevPage();
        prevPrintPage();
    }

    @Override
    public void selectItem(Content content) {
        super.selectItem(content);

        // Page-only issues stay here; any other issue clears the selected feed and article and
        // switches to the article list.
        if (readerLibApplication.currentSelectedIssue == null || !readerLibApplication.currentSelectedIssue.isPageOnlyIssue()) {
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            Intent intent = new Intent(this.getBaseContext(), readerLibApplication.getArticleListClass());
            this.startActivity(intent);
            finish();
        }
    }

    @Override
    public void setCounterPage(String counterText,
                               boolean counterVisible,
                               boolean pdfNavigationBarHidden) {
        super.setCounterPage(counterText, counterVisible, pdfNavigationBarHidden);
    }

    public void setTopBar() {
        // Top bar views use ids declared as string resources.
        ViewGroup currentTopBar = (ViewGroup) findViewById(R.string.pageViewTopBarId);
        this.pdfHelper.setCurrentTopBar(currentTopBar);

        // The front button is looked up in the whole activity; the other buttons are looked up
        // inside the top bar.
        ImageButton frontButton = (ImageButton) findViewById(R.string.pageViewTopBar_ButtonFrontId);
        ImageButton webButton = (ImageButton) currentTopBar.findViewById(R.string.pageViewTopBar_ButtonWebId);
        ImageButton previousButton = (ImageButton) currentTopBar.findViewById(R.string.pageViewTopBar_ButtonPrevId);
        ImageButton nextButton = (ImageButton) currentTopBar.findViewById(R.string.pageViewTopBar_ButtonNextId);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPrintPage();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPrintPage();
            }
        });

        frontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) v.getContext()).finish();
            }
        });

        if (webButton != null) {
            // Page-only issues hide the web button, and its click listener is attached only for
            // issues of another type.
            if (ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() == ContentFeed.IssueType.pageOnly) {
                webButton.setVisibility(View.INVISIBLE);
            }
            if (ReaderLibApplicationBase.getInstance().currentSelectedIssue != null &&
                    ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssueType() != ContentFeed.IssueType.pageOnly) {
                webButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openWebView();
                    }
                });
            }
        }
    }

    /**
     * Calls switchSizeScreen on every shared player; clearVideo calls this after clearing the
     * fullscreen flag.
     */
    public void switchOffFullscreen() {
        if (this.pdfHelper != null) {
            for (VideoPlayer videoPlayer : this.pdfHelper.sharedVideoPlayers) {
                videoPlayer.switchSizeScreen();
            }
        }
    }


}
