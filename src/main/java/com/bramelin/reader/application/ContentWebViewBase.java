/*
 * Shows an issue's contents (the issue page, its feeds and its articles) in web-backed displays
 * laid side by side in a horizontally scrolling FrameLayout, and lets the reader swipe between
 * neighbouring contents. The path starts from the selection held in readerLibApplication.
 * findCurrentContent picks the center display and starts the issue loading. onContentLoaded reacts
 * to each finished load, and loadCurrentContent fills the center, works out its print page and
 * asks AdjacentContentFinder for neighbours, which arrive in nextContentFound and
 * previousContentFound. TouchHandler turns gestures into root scrolling and into showNextPage or
 * showPreviousPage, which rotate the left, center and right displays. With the navigation drawer
 * on, init may build an issue list or a print page view instead of the pool. The class also
 * records link-click analytics.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.AdjacentContentFinder;
import com.bramelin.reader.lib.helper.ContentDisplayPool;
import com.bramelin.reader.lib.helper.TouchHandler;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentArticleIntersitialAdvert;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentTagArticle;
import com.bramelin.reader.lib.model.ContentTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;

import in.LunaDev.Vennela;

import java.io.File;

/**
 * Serves as the content loading target, the touch listener of the root strip and the receiver of
 * neighbour lookups, so all three callback paths come back into this one instance.
 */
public class ContentWebViewBase extends ReaderActivityBase implements IDownloadedContentLoader, View.OnTouchListener, AdjacentContentFinder.AdjacentContentListener {
    /**
     * Intent extra key that onCreate checks for presence only, ignoring its value; when present,
     * upPressed finishes the activity for non-issue content instead of moving up to the parent
     * feed.
     */
    public static final String displayVideoArticle = "displayVideoArticle";

    public static final String TAG = "ContentWebViewBase";
    /**
     * Self reference that onCreate sets; checkSwipe blocks nothing through its neighbour rules
     * while it is still null, and getInstance returns it.
     */
    private ContentWebViewBase contentWebView;
    /**
     * Issue being read, copied from readerLibApplication.currentSelectedIssue whenever the current
     * content is found again.
     */
    public ContentFeed currentIssue;
    /**
     * Set by findPrintPage only while the center content is an article; used as the subject of
     * analytics events and stored as lastOpenArticle on back or up navigation.
     */
    protected ContentArticle currentArticle;
    protected FrameLayout root;
    protected DisplayMetrics metrics;
    protected AdjacentContentFinder mFinder;
    /**
     * Contents of the center, left and right slots; they stay null until found and move one slot
     * over on every page change.
     */
    protected Content currContent;
    protected Content prevContent;
    protected Content nextContent;
    /**
     * Displays for the three slots: left sits at position currentPage - 1, center at currentPage
     * and right at currentPage + 1 in the pool's horizontal strip.
     */
    protected ContentDisplay contentCenter;
    protected ContentDisplay contentLeft;
    protected ContentDisplay contentRight;
    /**
     * True when the activity was opened with the displayVideoArticle extra; cleared again by
     * clearAll.
     */
    protected Boolean loadedForVideoArticle = false;
    /**
     * Created only in init's normal branch, so onTouch depends on init having taken that branch.
     */
    protected TouchHandler touchHandler;
    /**
     * Built by initPool; stays null while the issue list or print page view is shown.
     */
    protected ContentDisplayPool mPool;
    //номер страницы с которой нужно стартовать
    protected int pageToView = -1;
    /**
     * Anchor taken from the AnchorName extra; the first center display created afterwards receives
     * it, and it is then cleared so it is applied only once.
     */
    protected String anchorName = null;
    /**
     * Index of the center slot in the strip; the root is scrolled to currentPage * widthPixels, so
     * after two forward swipes on a 1080 px wide screen it sits at 2160. Going back lowers it and
     * it may drop below zero.
     */
    protected int currentPage = 0;
    private GroupItem currentGroup = null;
    /**
     * Link and target article whose click event waits until the article's enclosing contents are
     * loaded; onContentLoaded compares against the target by identity, sends the event and clears
     * the target.
     */
    ContentArticle.ArticleHtmlLink linkWaitingToTrack;
    Content contentOfLinkWaitingForEnclosingFeedsToTrack;
    /**
     * Alternative views built by init in drawer mode; while either is set, getmPool does not call
     * init.
     */
    public IssueListTableWithoutActivity issueTable;
    public PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity;
    ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;

    /**
     * Drops the global selection and all per-view state so that init can rebuild from scratch; the
     * center web view is paused before its reference is set to null, because afterwards nothing
     * could pause it.
     */
    private void clearAll(){
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;
        loadedForVideoArticle = false;
        pauseCenterWebView();
        mFinder = null;
        root = null;
        currentArticle = null;
        currContent = null;
        prevContent = null;
        nextContent = null;
        contentCenter = null;
        contentLeft = null;
        contentRight = null;
        touchHandler = null;
    }

    /**
     * Created on first use and then reused for every deferred link event.
     */
    private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader() {
        if (contentsOnTheWayToRootLoader == null) contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
        return contentsOnTheWayToRootLoader;
    }

    private void pauseCenterWebView() {
        if (contentCenter != null) {
            contentCenter.onPause();
        }
    }

    /**
     * Records the article being left, navigates to the parent content, then animates the strip to
     * the current slot.
     */
    @Override
    protected void backUp() {
        readerLibApplication.lastOpenArticle = currentArticle;
        upPressed(false);
        showCurrentPage();
    }

    /**
     * Lets the pool reconfigure its displays after the base class changes fonts, then applies the
     * new font size.
     */
    @Override
    protected void changeFonts() {
        super.changeFonts();
        if (getmPool() != null) getmPool().configChange();
        updateFontSize();
    }


    /**
     * Returns true if swiping in the given direction must be blocked.
     */
    public boolean checkSwipe(int xDelta) {
        // Neighbour rules apply only when all three contents are known. xDelta is the start x
        // minus the current x, so dragging from x=500 to x=300 gives 200, a move toward the next
        // content; with the contents page hidden, moving onto the issue page from either side is
        // blocked.
        if (contentWebView != null && nextContent != null && prevContent != null && currContent != null) {
            if (currentIssue.isHideContentsPage()) {
                if (nextContent.getContentType() == ContentType.issue && xDelta > 0)
                    return true;
                if (prevContent!=null && prevContent.getContentType() == ContentType.issue && xDelta < 0)
                    return true;
            }

            // Without cyclic swiping, the strip cannot wrap: going back from the issue page or
            // forward onto an issue page is refused.
            if (!VarsBase.enableCyclicSwipe)
                if ((currContent.getContentType().equals(ContentType.issue) && (xDelta < 0)) ||
                        ((nextContent.getContentType().equals(ContentType.issue) && xDelta > 0)))
                    return true;

        }

        // A my-tag feed without neighbours has nothing to swipe to in either direction.
        if (currContent != null && currContent instanceof ContentMyTagFeed && prevContent == null && nextContent == null) {
            return true;
        }
        // An issue page whose template disables swiping blocks both directions.
        if (currContent.getContentType().equals(ContentType.issue))
            if (((ContentFeed) currContent).isDisableSwipingTemplate())
                return true;

        return false;
    }


    /**
     * Button visibility is handled by the base class only in drawer mode.
     */
    @Override
    protected void checkVisibilityButtons(IContent currentData, int startPageNumber) {
        if (VarsBase.useNavigationDrawer) super.checkVisibilityButtons(currentData, startPageNumber);
    }

    /**
     * Used when the issue hides its contents page: every display is released and the issue's first
     * child becomes the only content at slot 0. Unlike findCurrentContent it starts no loading
     * itself, because onContentLoaded calls loadCurrentContent right after it.
     */
    public void findContentForHideFlag() {
        getmPool().releaseAll();
        contentCenter.release();

        currentIssue = readerLibApplication.currentSelectedIssue;
        currentArticle = null;
        currContent = null;
        prevContent = null;
        nextContent = null;

        // Feeds and the TOC index get a feed display; any other child gets an article display.
        currContent = readerLibApplication.currentSelectedIssue.getFirstChild();
        currentPage = 0;
        if (currContent != null) {
            if (currContent.getContentType() == ContentType.feed || currContent.getContentType() == ContentType.tocIndex) {
                contentCenter = getmPool().obtainFeedDisplay(currentPage);
            } else {
                contentCenter = getmPool().obtainArticleDisplay(currentPage, false);
            }
            // The anchor is consumed by the first display it is given to.
            if (anchorName != null) {
                contentCenter.anchor = anchorName;
                anchorName = null;
            }
            if (VarsBase.useNavigationDrawer) setTitleForCurrentContent();
        }
    }

    /**
     * Picks the current content from the global selection: a selected article wins, otherwise the
     * selected feed, otherwise the issue itself. For example, with no article and no feed
     * selected, the issue fills a feed display at slot currentPage.
     */
    public void findCurrentContent() {
        getmPool().releaseAll();

        currentIssue = readerLibApplication.currentSelectedIssue;
        currentArticle = null;
        currContent = null;
        prevContent = null;
        nextContent = null;

        if (readerLibApplication.currentSelectedArticle == null) {
            contentCenter = getmPool().obtainFeedDisplay(currentPage);
            currContent = readerLibApplication.currentSelectedFeed == null ? readerLibApplication.currentSelectedIssue : (Content) readerLibApplication.currentSelectedFeed;
        } else {
            contentCenter = getmPool().obtainArticleDisplay(currentPage, false);
            currentArticle = readerLibApplication.currentSelectedArticle;
            currContent = currentArticle;
        }
        if (currentIssue != null) {

            // Starts loading the issue with this activity as target; the result comes back in
            // onContentLoaded, which then loads the current content.
            currentIssue.startLoadingWithDisplayTarget(this, false, 3);
        }

        // The anchor goes to the new center display once and is then dropped.
        if (anchorName != null) {
            contentCenter.anchor = anchorName;
            anchorName = null;
        }
        if (currContent != null) {
            if (VarsBase.useNavigationDrawer) setTitleForCurrentContent();
        }
    }

    /**
     * Maps content to a print page index stored in pageToView and mirrored to
     * readerLibApplication.currentPage. Articles use their image page; feeds get 0; any other type
     * keeps -1.
     */
    protected void findPrintPage(Content currentContent) {
        pageToView = -1;


        // Exact class checks mean only these two classes are treated as articles here; any other
        // class, even a subclass, takes the else branch.
        if (currentContent.getClass() == ContentArticle.class || currentContent.getClass() == ContentTagArticle.class) {
            currentArticle = (ContentArticle) currentContent;
            pageToView = currentIssue.getIssueDcsm().getContentImagePageNumberForArticle(currentArticle);
            // When the article has no image page, a PDF page index is used instead, but only on
            // API 21+, when PDF control is enabled and the issue has PDF pages.
            if (readerLibApplication.currentSelectedIssue != null && readerLibApplication.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && pageToView == -1 && Build.VERSION.SDK_INT >= 21) {
                if (VarsBase.usePDFControlIfCan)
                    pageToView = currentIssue.getIssueDcsm().getContentPDFNumberForArticle(currentArticle);
            }

            // The article becomes the globally selected article, which onSaveInstanceState and
            // findCurrentContent rely on.
            readerLibApplication.currentSelectedArticle = currentArticle;
        } else {
            // Non-article content clears the selected article; only the three feed classes replace
            // the selected feed.
            currentArticle = null;
            readerLibApplication.currentSelectedArticle = null;
            if (currentContent.getClass() == ContentFeed.class || currentContent.getClass() == ContentTagFeed.class || currentContent.getClass() == ContentMyTagFeed.class) {
                pageToView = 0;
                readerLibApplication.currentSelectedFeed = currentContent;
            }
        }
        readerLibApplication.currentPage = pageToView;
    }

    public ContentWebViewBase getInstance() {
        return contentWebView;
    }

    /**
     * No layout resource is used; initPool sets a FrameLayout built in code as the content view.
     */
    @Override
    public int getLayoutResId() {
        return 0;
    }

    /**
     * Builds everything lazily through init when no pool exists and neither alternative view is
     * shown. It returns null while the issue list or print page view is active, which is why
     * callers check the result.
     */
    public ContentDisplayPool getmPool() {
        if (mPool == null && issueTable == null && pdfViewBaseWithoutActivity == null) {
            init();
        }
        return mPool;
    }

    /**
     * обработка нажатия на кнопку
     */
    public void goToPageView() {

        // An index beyond the page lists throws IndexOutOfBoundsException, which is logged so that
        // nothing opens.
        try {
            ContentFeed feed = Util.foundIssue(currContent);

            // Content outside an issue, or inside a text-only issue, has no print page to open.
            if (feed == null || feed.isTextOnlyIssue()) return;

            // Content with no mapped page opens the first print page.
            if (pageToView == -1) pageToView = 0;

            if (pageToView >= 0) {

                // PDF pages are used on API 21+ when PDF control is enabled; the target class is
                // the article web view in drawer mode and the PDF view otherwise.
                if (readerLibApplication.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().size() > 0 && Build.VERSION.SDK_INT >= 21) {
                    if (VarsBase.usePDFControlIfCan) {
                        final ContentPDF currentPdf = currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(pageToView);

                        Intent intent = new Intent();
                        if (VarsBase.useNavigationDrawer)
                            intent.setClass(this, readerLibApplication.getArticleWebViewClass());
                        else
                            intent.setClass(this, readerLibApplication.getPDFViewClass());

                        // The listener is attached before go so onWillOpenTarget runs. pageToView
                        // indexes the paid-only list, while currentPage must index the
                        // available-only list, so the page is looked up again; for example, index
                        // 5 in one list may be index 3 in the other, and a page that is not found
                        // leaves currentPage unchanged.
                        TransitionHelper h = new TransitionHelper(ContentWebViewBase.this, new TransitionTarget(currentPdf, intent), true);
                        h.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                            @Override
                            public void onWillOpenTarget() {
                                if (readerLibApplication.clickHolder != null)
                                    readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_PRINT_PAGE_CONTENT);

                                final int indexOf = currentIssue.getIssuePDFPagesArray_AvailableOnly().indexOf(currentPdf);
                                if (indexOf > -1) ReaderLibApplicationBase.getInstance().currentPage = indexOf;
                            }

                            @Override
                            public void onWillCancel() {

                            }
                        });
                        h.go();
                        // Returning here keeps the image page path below from opening a second
                        // target.
                        return;
                    }
                }
                // Falls back to the image page view using the same paid-only index.
                final ContentImagePage pageData = currentIssue.getIssuePagesArrayWithPaidOnly().get(pageToView);

                Intent intent = new Intent();
                intent.setClass(this, readerLibApplication.getPageViewClass());

                TransitionHelper h = new TransitionHelper(ContentWebViewBase.this, new TransitionTarget(pageData, intent), true);
                h.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        final int indexOf = currentIssue.getIssuePagesArray_AvailableOnly().indexOf(pageData);
                        if (indexOf > -1) ReaderLibApplicationBase.getInstance().currentPage = indexOf;
                    }

                    @Override
                    public void onWillCancel() {

                    }
                });
                h.go();


            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }


    }

    public void init() {
        // The PDF view is dropped before a mode is chosen; it is rebuilt only in the print page
        // branch.
        pdfViewBaseWithoutActivity = null;

        if (readerLibApplication.currentSelectedIssue != null) {
            currentGroup = Util.findIndexGroupForContent(readerLibApplication.currentSelectedIssue);
        }

        // The old center web view is paused before any new view replaces it.
        pauseCenterWebView();
        if (VarsBase.useNavigationDrawer && readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_ALL_ISSUE) {

            // All-issues mode in the drawer shows the issue table and builds no pool.
            readerLibApplication.isPrintPage = false;

            issueTable = new IssueListTableWithoutActivity(this);
            issueTable.initTableIssueView();

        } else if (VarsBase.useNavigationDrawer && readerLibApplication.clickHolder != null && (readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_PRINT_PAGE_CONTENT || readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_SEARCH_PRINT_PAGE_CONTENT)) {
            // Print page mode, including print pages reached from search, shows the PDF view and
            // builds no pool.
            readerLibApplication.isIssueList = false;

            pdfViewBaseWithoutActivity = new PDFViewBaseWithoutActivity(this);
            pdfViewBaseWithoutActivity.initPrintPageView();

        } else {
            readerLibApplication.isIssueList = false;
            readerLibApplication.isPrintPage = false;

            // Metrics must be filled before initPool, because the pool is built with them and
            // every scroll position uses widthPixels.
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final FrameLayout root = initPool();

            // The finder reports neighbours back through nextContentFound and
            // previousContentFound.
            mFinder = new AdjacentContentFinder(this);

            touchHandler = new TouchHandler(this, new TouchHandler.TouchListener() {

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent ev) {
                    showBars();
                    // Taps in the outer 12 % strips on either side are consumed: on a 1080 px wide
                    // screen, x below 129.6 or above 950.4 returns true after the bars are shown.
                    if (ev.getX() < metrics.widthPixels * 0.12f) {
                        return true;
                    }
                    if (ev.getX() > metrics.widthPixels * 0.88f) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap opens the print page for the current content.
                    goToPageView();
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Each new gesture decides its direction again.
                    directionLocked = false;
                    if (contentCenter != null) {
                        // While the center is loading, its loading state is returned as onDown's
                        // result.
                        return contentCenter.isLoading();
                    }
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                // Per-gesture state kept on the listener and shared between onDown, onScroll and
                // onScrollUp.
                boolean directionLocked = false;
                boolean vertical;

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    int xDelta = (int) (e1.getRawX() - e2.getRawX());
                    if (directionLocked == false) {
                        directionLocked = true;
                        // The direction is fixed on the first scroll event: moving 30 px sideways
                        // and 40 px down locks the gesture as vertical, so the web view keeps its
                        // own scrolling and the strip stays put.
                        vertical = Math.abs(xDelta) < Math.abs(e1.getRawY() - e2.getRawY());
                    }
                    if (vertical == true) {
                        return false;
                    } else {
                        // A blocked swipe clears canSwipe, so the fling and release that follow
                        // are ignored as well.
                        if (checkSwipe(xDelta)) {
                            canSwipe = false;
                            return false;
                        } else {
                            canSwipe = true;
                            // If the center display consumes the scroll internally, the strip
                            // stays on its slot; otherwise it follows the finger. With currentPage
                            // 1, a width of 1080 and xDelta 200, the root scrolls to 1280.
                            if (contentCenter.scrollBy(xDelta)) {
                                root.scrollTo(currentPage * metrics.widthPixels, 0);
                            } else {
                                root.scrollTo(currentPage * metrics.widthPixels + xDelta, 0);
                            }


                            showBars();
                            return true;
                        }
                    }
                }

                @Override
                public boolean onFling(float pDirection) {
                    if (canSwipe) {
                        // A negative fling direction moves to the next content, anything else to
                        // the previous content; showCurrentPage then animates to the new slot.
                        if (pDirection < 0) {
                            showNextPage();
                        } else {
                            showPreviousPage();
                        }
                        showBars();
                        showCurrentPage();
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean onScrollUp(float pDirection) {
                    if (canSwipe) {

                        // On release, a drag longer than half the width changes content: with a
                        // width of 1080, 600 goes back and -600 goes forward. A shorter drag is
                        // offered to the center display; if it takes it, the display shows its own
                        // page and the strip is not snapped back.
                        if (pDirection > metrics.widthPixels / 2) {
                            showPreviousPage();
                        } else if (pDirection < -metrics.widthPixels / 2) {
                            showNextPage();
                        } else if (contentCenter.scrollBy((int) -pDirection)) {
                            return contentCenter.showPage(0);

                        }
                        showCurrentPage();

                        // Returns false only when the gesture was locked as vertical.
                        return directionLocked && vertical ? false : true;
                    } else {
                        return false;
                    }
                }

                // Starts true and is reset by each onScroll through checkSwipe.
                boolean canSwipe = true;
            });

            AttachAudioPlayer();
            // Content can only be found when an issue is selected; otherwise the pool stays empty.
            if (readerLibApplication.currentSelectedIssue != null) {
                findCurrentContent();
            }

            // The pool is configured with the screen metrics, then the strip snaps to the current
            // slot.
            getmPool().configChanged(metrics);


            showCurrentPage();
        }
    }

    @NonNull
    public FrameLayout initPool() {
        // Creates the root strip, sends its touches to onTouch, stores it in the root field and
        // installs it as the content view before the pool is attached to it.
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getResources().getColor(R.color.transparent));
        root.setOnTouchListener(this);
        this.root = root;

        setContentView(root);


        // When called from init, metrics is already filled.
        mPool = new ContentDisplayPool(this, root, metrics);
        return root;
    }

    @Override
    protected void initializeData() {
        // Drawer data is initialized after the base data it may depend on.
        super.initializeData();
        if (VarsBase.useNavigationDrawer) getNavigationDrawer().initializeData();
    }

    /**
     * The order matters: the center starts loading, then findPrintPage sets currentArticle and the
     * print page, then neighbours are requested for the same content. mFinder exists only after
     * init's normal branch.
     */
    public void loadCurrentContent() {
        contentCenter.loadContent(currContent);
        findPrintPage(currContent);
        mFinder.findAdjacent(currContent);
    }

    @Override
    public void nextContentFound(Content theLocation) {
        // The display kind follows the exact class: feeds, tag and my-tag feeds and template
        // articles get a feed display; plain articles, tag articles and adverts get an article
        // display at slot currentPage + 1. Other classes are only logged.
        nextContent = theLocation;

        if (nextContent.getClass() == ContentFeed.class || nextContent.getClass() == ContentTagFeed.class || nextContent.getClass() == ContentArticleWithTemplate.class || nextContent.getClass() == ContentMyTagFeed.class) {
            contentRight = getmPool().obtainFeedDisplay(currentPage + 1);
        } else if (nextContent.getClass() == ContentArticle.class || nextContent.getClass() == ContentTagArticle.class) {
            contentRight = getmPool().obtainArticleDisplay(currentPage + 1, false);
        } else if (nextContent.getClass() == ContentArticleIntersitialAdvert.class) {
            contentRight = getmPool().obtainArticleDisplay(currentPage + 1, false);
        } else {
            Log.e(TAG, "nextContent is not article or feed!");
        }

        contentRight.loadContent(nextContent);
    }

    @Override
    protected void nextPage() {
        super.nextPage();
        // In print page mode the PDF view turns the page as well.
        if (pdfViewBaseWithoutActivity != null) pdfViewBaseWithoutActivity.nextPage();
    }

    @Override
    public void onBackPressed() {
        // The center web view is paused before any navigation starts.
        pauseCenterWebView();

        readerLibApplication.lastOpenArticle = currentArticle;
        // When the click holder has an operation to go back to, it is restored, the matching mode
        // flags are set and the drawer reopens it; in drawer mode the slider expands, and on
        // narrow layouts the stored group is clicked again.
        if (readerLibApplication.clickHolder != null && readerLibApplication.clickHolder.getOpenOperationToBack() != ClickHolder.OPEN_OPERATION_NOT_SET) {
            readerLibApplication.clickHolder.backOperation();
            if (readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_PRINT_PAGE_CONTENT) {
                readerLibApplication.isPrintPage = true;
                readerLibApplication.isArticle = false;
            } else if (readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_DIFFERENT_CONTENT) {
                readerLibApplication.isArticle = true;
                readerLibApplication.isPrintPage = false;
            }

            readerLibApplication.clickHolder.setIsOpened(false);
            getNavigationDrawer().runOpenContent();

            if (VarsBase.useNavigationDrawer) {
                ViewGroup group = (ViewGroup) findViewById(R.id.slider_layout);
                if (group != null) ((SliderLayout) group).expandView();

                if (getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                    GroupItem gr = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                    if (gr != null) getNavigationDrawer().groupItemPerformClick(gr, 1);
                }

            }
        } else if (readerLibApplication.clickHolder != null && pdfViewBaseWithoutActivity != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_PRINT_PAGE_CONTENT) {
            // In print page mode the PDF view handles back itself.
            pdfViewBaseWithoutActivity.onBackPressed();
        } else if (readerLibApplication.clickHolder != null && issueTable != null && readerLibApplication.clickHolder.getOpenOperation() == ClickHolder.OPEN_ALL_ISSUE) {

            // Back from the all-issues list closes the activity; any other case navigates up.
            finish();
        } else upPressed(false);
    }

    @Override
    public void onContentLoaded(IContent content) {
        // Any finished load clears the web history flag.
        readerLibApplication.clearWebHistory = false;

        // A deferred link event is sent once its target article arrives; only issue-article links
        // produce an event.
        if (content == contentOfLinkWaitingForEnclosingFeedsToTrack) {
            if (linkWaitingToTrack.Type == ContentArticle.ArticleHtmlLinkType.ArticleHtmlLinkTypeIssueArticle) {
                readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, "Article", contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath());
            }
            contentOfLinkWaitingForEnclosingFeedsToTrack = null;
        }

        // Image tiles are pushed into the active feed web views through JavaScript with the tile
        // id and a file URI, on the UI thread because web views must be touched there. Tiles
        // without an id are ignored, and tile loads stop here.
        if (content instanceof ContentImageTile) {
            ContentImageTile te = (ContentImageTile) content;
            String ZPId = te.tileId;

            if (!TextUtils.isEmpty(ZPId)) {
                final String lpath = te.getLocalFilePath();
                final Uri uri = Uri.fromFile(new File(lpath));
                final String js = String.format("javascript:ZG.ListTemplate.loadImage('%s', '%s')", ZPId, uri.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getmPool().loadUrlToActiveFeeds(js);
                    }
                });

            }

            return;
        }

        // When the current content finishes loading, the title is updated and the center is
        // loaded. With the contents page hidden, an issue is first swapped for its first child,
        // and only non-issue content is loaded into the center.
        if (content == currContent) {
            setTitleForCurrentContent();
            if (content.getContentType() == ContentType.issue) {
                if (currentIssue.isHideContentsPage())
                    findContentForHideFlag();
            }
            if (currentIssue.isHideContentsPage()) {
                if (currContent.getContentType() != ContentType.issue) {
                    currentIssue.getFirstChild();

                    loadCurrentContent();
                }
            } else {
                loadCurrentContent();
            }

        } else if (content == currentIssue && (!currentIssue.isHideContentsPage() || currContent instanceof ContentArticle)) {
            // Once the issue is loaded, an article is looked up again through the issue's store,
            // and loading of the current content starts; its completion returns here with content
            // == currContent.
            if (currContent instanceof ContentArticle) {
                // re-resolve the article through the issue's content store
                currContent = currentIssue.getIssueDcsm().getContentArticle(currContent.getUrl());
                currContent.getEnclosingSectionFeed();
            }

            currContent.startLoadingWithDisplayTarget(this, false, 3);
        } else {
            // Loads of other contents restart loading of the current content only when it is a
            // feed or the TOC index.
            if (currContent.getContentType() == ContentType.feed || currContent.getContentType() == ContentType.tocIndex) {
                currContent.startLoadingWithDisplayTarget(this, false, 3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Vennela.Luna(this);
        loadedForVideoArticle = false;

        // Only the presence of the video key matters; the anchor is used by the first center
        // display.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(displayVideoArticle)) {
                loadedForVideoArticle = true;
            }

            if (bundle.containsKey("AnchorName")) {
                anchorName = bundle.getString("AnchorName");
            }
        }

        contentWebView = this;
        // The activity marks itself as showing an article before init runs.
        readerLibApplication.isArticle = true;
        if (VarsBase.useNavigationDrawer) {
            // In drawer mode the drawer layout is installed through the base class before init
            // builds the content.
            super.setContentView(R.layout.navigation_drawer);
        }

        init();

    }

    @Override
    protected void onDestroy() {
        // The hide timer is stopped and released before the activity goes away.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        }
        if (pdfViewBaseWithoutActivity != null)
            pdfViewBaseWithoutActivity.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onLoadingFailedCancelButton() {
        upPressed(true);
    }

    @Override
    protected void onPause() {
        // getmPool may run init here when no pool and no alternative view exist.
        if (getmPool() != null) getmPool().pause();

        if (pdfViewBaseWithoutActivity != null)
            pdfViewBaseWithoutActivity.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Buttons are refreshed for the current content and print page on each resume.
        if (VarsBase.useNavigationDrawer)
            checkVisibilityButtons(currContent, pageToView);

        // Metrics are reread on every resume so the pool lays out for the current screen size.
        if (metrics == null) metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (getmPool() != null) {
            getmPool().resume();
            getmPool().configChanged(metrics);
        }
        if (pdfViewBaseWithoutActivity != null)
            pdfViewBaseWithoutActivity.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current content is written back into the global selection, which findCurrentContent
        // reads when rebuilding: articles as the selected article, everything else (issues
        // included) as the selected feed.
        if (currContent instanceof ContentArticle) {
            readerLibApplication.currentSelectedArticle = (ContentArticle) currContent;
        } else {
            readerLibApplication.currentSelectedFeed = currContent;
        }
        super.onSaveInstanceState(outState);
        if (pdfViewBaseWithoutActivity != null)
            pdfViewBaseWithoutActivity.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View pV, MotionEvent ev) {
        // Every touch on the root goes through touchHandler, which exists only after init's normal
        // branch.
        return touchHandler.onTouchEvent(ev);
    }

    @Override
    protected void openPrintPage() {
        super.openPrintPage();
        // On API 21+ print pages open inside the drawer; on older versions goToPageView opens a
        // separate page view.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ) {
            // From the PDF view, the article for the boxes of the current PDF page is opened and
            // the view is rebuilt by init; the video position is reset first. If there is no such
            // article, the drawer simply reopens different content.
            if (pdfViewBaseWithoutActivity != null) {
                if (readerLibApplication.clickHolder != null) {
                    readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
                    readerLibApplication.clickHolder.setIsOpened(false);
                    ContentArticle ca = null;
                    if (pdfViewBaseWithoutActivity.getPdfHelper() != null) {
                        pdfViewBaseWithoutActivity.getPdfHelper().moveVideoPosition(0,0);
                        ca = readerLibApplication.currentSelectedIssue.getIssueDcsm().getArticleForPrintPage(pdfViewBaseWithoutActivity.getPdfHelper().getBoxsCurrentPage());
                    }
                    if (ca != null) {
                        readerLibApplication.currentSelectedArticle = ca;
                        init();
                        Util.openCurrentContent(ContentWebViewBase.this, readerLibApplication.currentSelectedArticle);
                    } else {
                        getNavigationDrawer().runOpenContent();
                    }
                }
            } else {
                // Content without a print page opens the first one.
                if (pageToView == -1) pageToView = 0;

                if (readerLibApplication.clickHolder != null) {
                    readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_PRINT_PAGE_CONTENT);
                    readerLibApplication.clickHolder.setIsOpened(false);
                    int position = -1;
                    // The paid-only index is converted into an index of the available-only list; a
                    // page that is not found leaves currentPage unchanged.
                    if (currentIssue !=null && currentIssue.getIssuePDFPagesArrayWithPaidOnly().size()>0) {
                       final ContentPDF content  = currentIssue.getIssuePDFPagesArrayWithPaidOnly().get(pageToView);
                        position = currentIssue.getIssuePDFPagesArray_AvailableOnly().indexOf(content);
                    }
                    if (position > -1)
                        ReaderLibApplicationBase.getInstance().currentPage = position;
                    getNavigationDrawer().runOpenContent();
                }
            }
        }
        else  {
            goToPageView();
        }

    }

    @Override
    protected void prevPage() {
        // In print page mode the PDF view turns back a page as well.
        super.prevPage();
        if (pdfViewBaseWithoutActivity != null) pdfViewBaseWithoutActivity.prevPage();
    }

    @Override
    public void previousContentFound(Content theLocation) {
        // Mirrors nextContentFound, but at slot currentPage - 1 and with true as the second
        // argument for article displays; loading happens only if a display was obtained.
        prevContent = theLocation;
        if (prevContent.getClass() == ContentFeed.class || prevContent.getClass() == ContentTagFeed.class || prevContent.getClass() == ContentArticleWithTemplate.class || prevContent.getClass() == ContentMyTagFeed.class) {
            contentLeft = getmPool().obtainFeedDisplay(currentPage - 1);
        } else if (prevContent.getClass() == ContentArticle.class || prevContent.getClass() == ContentTagArticle.class) {
            contentLeft = getmPool().obtainArticleDisplay(currentPage - 1, true);
        } else if (prevContent.getClass() == ContentArticleIntersitialAdvert.class) {
            contentLeft = getmPool().obtainArticleDisplay(currentPage - 1, true);

        } else {
            Log.e(TAG, "prevContent is not article or feed!");
        }

        if (contentLeft!=null) contentLeft.loadContent(prevContent);


    }

    @Override
    public void selectItem(Content theItem) {
        // After the base class handles the selection, all state is dropped and rebuilt from the
        // new global selection.
        super.selectItem(theItem);
        clearAll();
        init();

    }

    @Override
    public void setTitle(Title title) {
        super.setTitle(title);
    }

    /**
     * Set title for current content
     */
    public void setTitleForCurrentContent() {
        // Tag-based contents get a path title without a group; other contents use the group whose
        // id the click holder stores. Without a click holder, the title is left unchanged.
        if (VarsBase.useNavigationDrawer) {
            if (currContent instanceof ContentTagArticle || currContent instanceof ContentTagFeed || currContent instanceof ContentMyTagFeed)
                setTitle(Util.getPathForCurrentContent(currContent, new Title(this, titleSegmentListener)));
            else if (readerLibApplication.clickHolder!=null){
                GroupItem groupItem = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                setTitle(Util.getPathForCurrentContent(currContent, new Title(this, titleSegmentListener, groupItem)));
            }
        }
    }

    @Override
    public void showBars() {
        // The bars are shown only while a pool exists.
        if (getmPool() != null) getmPool().showBars();
    }

    /**
     * показать текущую страницу с загруженным контентом.
     */
    public void showCurrentPage() {

        // Opening non-issue content marks the click holder as not opened.
        if (readerLibApplication.clickHolder != null && currContent != null && currContent.getContentType() != ContentType.issue) {
            readerLibApplication.clickHolder.setIsOpened(false);
        }

        if (VarsBase.useNavigationDrawer)
            checkVisibilityButtons(currContent, pageToView);

        if (metrics != null && root != null) {

            // Animates the strip over 100 ms with 10 ms ticks, where l is the remaining time. From
            // scrollX 1280 toward currentPage 1 at a width of 1080, end is 1080 and dist is -200;
            // at l=90, x is 1260, and onFinish lands exactly on end.
            final int end = metrics.widthPixels * currentPage;
            final int dist = end - root.getScrollX();

            (new CountDownTimer(100, 10) {
                @Override
                public void onTick(long l) {
                    int x = (int) (end - dist * l / 100);
                    root.scrollTo(x, 0);

                }

                @Override
                public void onFinish() {
                    root.scrollTo(end, 0);

                }
            }).start();

        }
    }

    protected void showNextPage() {
        // The center display first gets the chance to turn its own page; the strip moves only when
        // that fails and a loaded right display exists.
        if (contentCenter.showPage(1)) return;
        if (nextContent == null) return;
        if (contentRight == null) return;
        currentPage += 1;
        // Rotation: the old left display is released, the center becomes the paused left display
        // and the right becomes the resumed center. The contents shift the same way, with next
        // cleared until the finder supplies a new one.
        if (contentLeft != null) contentLeft.release();
        contentLeft = contentCenter;
        if (contentLeft.mWebView != null) contentLeft.mWebView.onPause();
        contentCenter = contentRight;
        contentRight = null;
        contentCenter.onResume();
        prevContent = currContent;
        currContent = nextContent;
        nextContent = null;
        getmPool().showBars();
        // The print page and selection follow the new center before the next neighbour is
        // requested; currentPage went from, for example, 0 to 1.
        findPrintPage(currContent);
        mFinder.findNext(currContent);
        readerLibApplication.lastOpenArticle = null;
        if (VarsBase.useNavigationDrawer) setTitleForCurrentContent();
    }

    protected void showPreviousPage() {
        // Mirror of showNextPage: the strip moves only when the center cannot page back itself and
        // a loaded left display exists.
        if (contentCenter.showPage(-1)) return;

        if (prevContent == null) return;
        if (contentLeft == null) return;
        currentPage -= 1;
        // The old right display is released, the center becomes the paused right display and the
        // left becomes the center; only the previous neighbour is looked up again.
        if (contentRight != null) contentRight.release();
        contentRight = contentCenter;
        if (contentRight.mWebView != null) contentRight.mWebView.onPause();
        contentCenter = contentLeft;
        contentLeft = null;
        contentCenter.mWebView.onResume();
        nextContent = currContent;
        currContent = prevContent;
        prevContent = null;
        getmPool().showBars();

        findPrintPage(currContent);
        mFinder.findPrevious(currContent);
        readerLibApplication.lastOpenArticle = null;
        if (VarsBase.useNavigationDrawer) setTitleForCurrentContent();
    }


    public void trackEventExternalLinkClick(String path) {
        // External links are recorded at once under the "Hyperlink" category with the link path.
        readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, "Hyperlink", path);
    }

    public void trackEventLinkClick(ContentArticle.ArticleHtmlLink aLink) {
        // Issue-article links are deferred until their enclosing contents load; the other link
        // types are recorded at once with a category and label. Types without a case leave
        // category null, so no event is sent for them.
        linkWaitingToTrack = aLink;
        String category = null;
        String label = null;

        contentOfLinkWaitingForEnclosingFeedsToTrack = null;
        switch (linkWaitingToTrack.Type) {
            case ArticleHtmlLinkTypeIssueArticle: {
                // The linked article is resolved through the linked issue's store and then becomes
                // the target onContentLoaded waits for.
                ContentFeed linkedIssue = currentIssue.getDcsm().getContentFeed(aLink.IssueUrl);
                contentOfLinkWaitingForEnclosingFeedsToTrack = linkedIssue.getIssueDcsm().getContentArticle(aLink.Url);
                break;
            }

            case ArticleHtmlLinkTypeCall: {
                category = "Call";
                label = linkWaitingToTrack.Url;
                break;
            }

            case ArticleHtmlLinkTypeHttpBlank: {
                category = "Hyperlink";
                label = linkWaitingToTrack.Url;

                break;
            }

            case ArticleHtmlLinkTypeEmail: {
                category = "Email";
                label = linkWaitingToTrack.Url;
                break;
            }

            case ArticleHtmlLinkTypeAudio: {
                category = "Audio";
                label = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentExternalAudio(aLink.Url).getTitle();
                break;
            }
            case ArticleHtmlLinkTypeGalleryImage: {
                category = "Gallery";
                // Without a current article the label stays empty, so the gallery event is still
                // sent with an empty label.
                label = "";
               if (currentArticle != null) {
                   // Нужна конкретная картинка из галереи.
                   label = currentArticle.getGallery().imageNameForURL(linkWaitingToTrack.Url);
               }
                break;
            }

            case ArticleHtmlLinkTypeIssuePagePreview: {

                ContentImagePage ipage = readerLibApplication.currentSelectedIssue.contentImageForURL(linkWaitingToTrack.Url);
                category = "Print page";
                label = readerLibApplication.currentSelectedIssue.printPagePathWithContent(ipage);
                break;
            }

        }

        // The loader reports back through onContentLoaded with this activity as target.
        if (contentOfLinkWaitingForEnclosingFeedsToTrack != null) {
            getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, this);
        } else if (category != null && label != null) {
            readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, category, label);
        }
    }

    /**
     * Оправляет евент по типу из самой статьи.
     */
    public void trackEventOfType(String type) {
        // Records an event whose category comes from the article itself, with an empty label.
        readerLibApplication.analyticsManager.trackEventLinkClickOnArticle(currentArticle, type, "");
    }


    @Override
    public void transactionsRestoredWithResponseCode(int responseCode) {

    }

    public void upPressed(boolean isFailedConnection) {
        // Moves one level up. With no current content the activity closes; an issue reached after
        // a failed connection keeps the activity open.
        if (currContent == null) {
            finish();
        } else if (currContent.getContentType() == ContentType.issue && isFailedConnection) {
            Log.e(TAG, "Failed flag app is not closed");
        } else if (!loadedForVideoArticle && currContent.getContentType() != ContentType.issue) {
            //nonIssue
            ContentFeed parent = currContent.getEnclosingSectionFeed();

            if (parent.getContentType() == ContentType.issue) {
                readerLibApplication.currentSelectedIssue = parent;
                readerLibApplication.currentSelectedFeed = null;
                readerLibApplication.currentSelectedArticle = null;
                findCurrentContent();
            } else if (parent.getContentType() == ContentType.feed) {
                readerLibApplication.currentSelectedFeed = parent;
                readerLibApplication.currentSelectedArticle = null;
                findCurrentContent();
            } else if (parent.getContentType() == ContentType.rootfeed) {

                if (parent.getAtomArrayWithPaidOnly() == null || parent.getAtomArrayWithPaidOnly().size() <= 0) {
                    Log.e(TAG, "currContent.parent.type is not issue or feed!");
                    finish();
                } else
                    Util.openCurrentContent(this, (Content) parent.getAtomArrayWithPaidOnly().get(0));
            } else {
                Log.e(TAG, "currContent.parent.type is not issue or feed!");
                finish();
            }

        } else if (currContent.getContentType() == ContentType.issue) { //issue
            // Up from an issue switches the drawer to the all-issues list, with the slider
            // expanded and, on narrow layouts, the stored group clicked; without a click holder
            // the activity closes.
            if (readerLibApplication.clickHolder != null) {
                readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_ALL_ISSUE);
                readerLibApplication.clickHolder.setIsOpened(false);
                readerLibApplication.clickHolder.setPosition(-1);

                getNavigationDrawer().runOpenContent();

                if (VarsBase.useNavigationDrawer) {
                    ViewGroup group = (ViewGroup) findViewById(R.id.slider_layout);
                    if (group != null) ((SliderLayout) group).expandView();

                    if (getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                        GroupItem gr = Util.getGroupByID(readerLibApplication.clickHolder.getGroupId(), readerLibApplication.items);
                        if (gr != null) getNavigationDrawer().groupItemPerformClick(gr, 1);
                    }
                }
            } else finish();
        } else finish();
    }


    public void updateFontSize() {
        // Font size changes reach the displays only while a pool exists.
        if (getmPool() != null) getmPool().updateFontSize();
    }

}
