/*
 * Runs the print-page reader screen. It maps view pager items ("frames") to PDF page indices,
 * where portrait shows one page per item and landscape shows the cover alone and then pairs pages
 * 2n-1 and 2n. It turns each page's box links into screen rectangles for hit tests, icon drawing
 * and autoplay, and dispatches taps to audio, inline or full-screen video, articles, galleries,
 * calls, mail and the browser. A tapped link is stored by trackEventLinkClick, and waitForBoxs
 * reports it to analytics once the matching enclosing content arrives. It also owns the show/hide
 * timing of the top and bottom bars, the seek bar and thumbnail bar, a cache of thumbnail tiles
 * keyed by page index, and the floating article list with its adapter. setViewPager,
 * setCurrentIssueFeed, setCurrentOrientation, setCurrentTopBar and SetSizeAdapter have to run
 * before SetCurrentPage, seekBarSetMax and the box lookups, because those read the fields the
 * setters fill.
 */
package com.bramelin.reader.lib.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramelin.reader.application.AnalyticsManager;
import com.bramelin.reader.application.PDFViewBase;
import com.bramelin.reader.application.PDFViewBaseWithoutActivity;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.ContentVideo;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.ContentsOnTheWayToRootLoader;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.lib.repository.TransitionHelper;
import com.bramelin.reader.lib.repository.TransitionTarget;
import com.bramelin.reader.media.video.VideoPlayer;
import com.bramelin.reader.pageview.PDFView;
import com.bramelin.reader.pageview.PageViewArticleListCell;
import com.bramelin.reader.ui.parts.AudioPlayerView;
import com.bramelin.reader.ui.parts.ImageTile;
import com.bramelin.reader.ui.parts.PageViewThumbnailBar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс помощник для отображения PDF.
 */
public class PDFHelper extends PDFWorker {

    public static final String TAG = "PDFHelper";

    /**
     * Number of pager child views that removeNotUsedView() keeps when it is called without an
     * argument.
     */
    private final static int MAX_CHILDS = 5;
    // Количество миллисекунд до скрытия таб бара.
    private final static int DELAY_HIDE_BARS = 3000;

    /**
     * The hosting activity. It is cast to ReaderActivityBase, Activity and, when no
     * pdfViewBaseWithoutActivity is given, PDFViewBase, so it has to be an instance of those
     * types.
     */
    private Context context;
    /**
     * Number of pager items, computed by SetSizeAdapter from the available page count.
     * seekBarSetMax uses size - 1 as the seek bar maximum.
     */
    private int size = 0;
    /**
     * One of the Configuration.ORIENTATION_* values. LANDSCAPE switches every page/frame
     * conversion in this class to the two-pages-per-item layout.
     */
    private int currentOrientation;
    /**
     * Inline video players for mp4 boxes. InitVideoPlayer reuses an entry whose box rectangle
     * equals the tapped box's rectangle. pauseVideoPlayer, moveVideoPosition and clearVideoPlayer
     * empty the list, so the next tap creates a fresh player.
     */
    public List<VideoPlayer> sharedVideoPlayers;
    private SeekBar seekBar;
    private View bottomBar;
    private View currentTopBar;
    private boolean isZooming;
    /**
     * Page indices on screen, written only by SetCurrentPage: one index in portrait, and in
     * landscape two indices that can run past the last page; getBoxsCurrentPage skips out-of-range
     * entries. It stays null until SetCurrentPage has run.
     */
    private int[] pageNumber;
    /**
     * Page index of the first page on screen. It is -1 until SetCurrentPage runs, and in landscape
     * it is 0 for the cover item and 2n-1 for item n.
     */
    private int currentPage = -1;
    private PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity;
    /**
     * Page at currentPage in the paid-only page array. prepareImageTileThumb uses its local file
     * path as the tag to find the active pager view.
     */
    private ContentPDF currentPDF;
    /**
     * Thumbnail tiles keyed by page index. Entries are added by prepareImageTileThumb from both
     * the UI thread and the pre-download thread, and they are not removed; unloadThumbBitmaps only
     * drops their bitmaps.
     */
    private Hashtable<Integer, ImageTile> imageTilesThumbs;
    private Hashtable<ContentArticle, PageViewArticleListCell> articleListItemsCache;
    private PDFViewPager viewPager;
    private ContentFeed currentIssueFeed;
    private ListView pageViewArticleList;
    private PageViewThumbnailBar pageViewThumbnailBar;
    /**
     * Pending auto-hide for the article list. It is replaced on each auto-hiding showArticleList
     * call and cancelled by hideArticleList.
     */
    private Timer hideArticleListTimer;
    private ContentsOnTheWayToRootLoader contentsOnTheWayToRootLoader;
    /**
     * Link whose click is waiting to be reported, and the content resolved for it.
     * trackEventLinkClick sets both, and waitForBoxs reports only when it receives this exact
     * content object (same reference).
     */
    private BoxLink boxLinkWaitingToTrack;
    private Content contentOfLinkWaitingForEnclosingFeedsToTrack;

    // Иконки для боксов на страницах.
    private Bitmap videoBoxIcon;
    private Bitmap audioBoxIcon;

    private ReaderLibApplicationBase app;
    private final AnalyticsManager analyticsManager;

    /**
     * Handlers for the delayed bar hides. hideBars replaces them on every call, and the reposting
     * runnables read these fields, so a repost goes through the newest handler.
     */
    private Handler hTop = null;
    private Handler hBottom = null;
    /**
     * When set, the next pending hide runnable reposts itself for one more delay instead of
     * hiding, and clears the flag. delayHideBars sets both flags.
     */
    private boolean runOneMoreTimeTopBar = false;
    private boolean runOneMoreTimeBottomBar = false;

    // Флаг скрывания бара, чтобы он не скрылся та менюхи.
    private boolean isBlockHideBar;

    // Показаны табы или нет.
    private boolean isBarsShow;

    /**
     * Header row of the article list. It is inflated once and returned for position 0 every time
     * the header is enabled.
     */
    private View articleListHeaderView;

    /**
     * Needs the activity context and an optional view base; when the view base is null, counter,
     * thumbnail-bar and analytics callbacks go to the context cast to PDFViewBase instead.
     */
    public PDFHelper(Context context, PDFViewBaseWithoutActivity pdfViewBaseWithoutActivity) {
        super(context, pdfViewBaseWithoutActivity);
        // These collections are created here, so the video and tile methods only ever test them
        // for emptiness, never for null.
        this.sharedVideoPlayers = new ArrayList<>();
        this.imageTilesThumbs = new Hashtable<>();
        this.articleListItemsCache = new Hashtable<>();
        this.context = context;
        this.pdfViewBaseWithoutActivity = pdfViewBaseWithoutActivity;
        this.app = ReaderLibApplicationBase.getInstance();
        analyticsManager = ReaderLibApplicationBase.getInstance().analyticsManager;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
    }

    /**
     * Returns the registered player whose box has an equal rectangle, or else creates one. A new
     * player is sized from box.getDeviceRect(), so the box must already carry a device rect
     * (getBoxForPosition and getBoxForAutoPlay set it). It returns null when mp4 video is disabled
     * or creation throws; the exception is only logged.
     */
    private VideoPlayer InitVideoPlayer(BoxLink box) {
        if (VarsBase.enableMp4Video) {
            try {
                if (sharedVideoPlayers != null && sharedVideoPlayers.size() > 0) {
                    for (VideoPlayer player : sharedVideoPlayers) {
                        if (player.box.rect.equals(box.rect)) {
                            return player;
                        }
                    }
                }

                VideoPlayer videoPlayer = new VideoPlayer(3, "Box", box.url, (ReaderActivityBase) context);
                videoPlayer.box = box;
                videoPlayer.AddVideoViewToContainer(box.getDeviceRect());
                videoPlayer.AddToActivity((ReaderActivityBase) context);
                sharedVideoPlayers.add(videoPlayer);
                return videoPlayer;
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
        return null;
    }

    // Обновляем параметры и адаптируем список.
    @SuppressWarnings("ResourceType") // View id..
    private void adjustSizeOfArticleListView() {
        // The work is posted to the content view so that it runs after layout, when getWidth and
        // getLeft return measured values instead of 0.
        final View mainView = ((ReaderActivityBase) context).findViewById(android.R.id.content);
        final AudioPlayerView audioPlayer = ((ReaderActivityBase) context).getSharedAudioPlayer();

        mainView.post(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                if (pageViewArticleList == null) {
                    return;
                }

                // The list may take at most half of the screen's shorter side. Example: content
                // 1200x800 gives minWidth 800, so the limit is 400.
                int minWidth = mainView.getWidth() < mainView.getHeight() ? mainView.getWidth() : mainView.getHeight();

                int listAdjust = pageViewArticleList.getWidth();
                // Nothing to do when the list already fits within half the short side and the
                // audio player, if any, ends left of the list.
                if (listAdjust <= minWidth / 2 && (audioPlayer == null || audioPlayer.getRight() <= pageViewArticleList.getLeft())) {
                    return;
                }

                // Example: list width 500 with limit 400 gives realLeft = 1200 - 400 = 800. If the
                // audio player ends at 900, realLeft becomes 900 and the width becomes 300, so the
                // list never overlaps the player.
                if (pageViewArticleList.getWidth() > (minWidth / 2)) {
                    int realLeft = mainView.getRight() - (minWidth / 2);
                    if (audioPlayer != null && audioPlayer.getRight() > realLeft) {
                        realLeft = audioPlayer.getRight();
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
                    lp.leftMargin = realLeft;
                    lp.width = mainView.getRight() - realLeft;

                    if (VarsBase.articleListViewAlignedToTopOfPage && currentIssueFeed != null && currentIssueFeed.getIssuePagesArray_AvailableOnly().size() > 0) {
                        lp.topMargin = articleListViewTopOffsetOfPage(30);
                    }

                    pageViewArticleList.setLayoutParams(lp);

                    // After resizing, the list is shown only when the adapter has rows; otherwise
                    // it is hidden.
                    if ((pageViewArticleList.getAdapter() != null ? pageViewArticleList.getAdapter().getCount() : 0) > 0) {
                        showArticleList();
                    } else {
                        hideArticleList();
                    }
                }
            }
        });

    }

    /**
     * Turns an article-row position into the article: it takes the unique article box at that
     * index for the current frame and resolves its url through the issue. It relies on the list
     * being enabled, because getUniqueBoxesForFrameNo returns null otherwise.
     */
    private ContentArticle articleForIndexPath(int index) {
        BoxLink bl = getUniqueBoxesForFrameNo(getNumberOfPage()).get(index);
        return currentIssueFeed.getIssueDcsm().getContentArticle(bl.url);
    }

    // Высчитываем смещение.
    private int articleListViewTopOffsetOfPage(final int minimumTopOffsetValue) {
        // Computes half of the vertical gap between the app display and the first available page
        // fitted for the current orientation, never less than the given minimum. Example: display
        // height 1000 and fitted page height 900 give 50; a page height of 980 gives 10, which is
        // raised to 30 when the minimum is 30.
        Size appSize;
        Size pageSize;
        if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            appSize = app.GetAppDisplaySizePortrait();
            pageSize = getFullPageSizePortrait(currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(0));
        } else {
            appSize = app.GetAppDisplaySizeLandscape();
            pageSize = getFullPageSizeLandScape(currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(0));
        }

        int heightOffset = (appSize.height - pageSize.height) / 2;
        if (heightOffset < minimumTopOffsetValue){
            heightOffset = minimumTopOffsetValue;
        }
        return heightOffset; // try to position the listview snug against top of the screen.
    }

    /**
     * False only for page index 0, the first page.
     */
    @NonNull
    private Boolean checkLeftArrow(int page){
        return page + 1 != 1;
    }

    /**
     * False only when page is the last index, size - 1.
     */
    @NonNull
    private Boolean checkRightArrow(int page, int size){
        return page + 1 != size;
    }

    /**
     * ViewGroup.getChildAt returns null for an index outside 0..childCount-1, so removeNotUsedView
     * uses this as its loop bound.
     */
    private boolean childExistAt(int index) {
        return getViewPager().getChildAt(index) != null;
    }

    // Создаем или дополняем ячейку данными из статьи.
    private PageViewArticleListCell createPageViewArticleListCellForArticle(ContentArticle article, PageViewArticleListCell convertView) {
        // A recycled convertView is reused when the list supplies one; otherwise a new cell is
        // inflated without being attached to the list.
        if (convertView == null) {
            convertView = (PageViewArticleListCell) ((ReaderActivityBase) context).getLayoutInflater().inflate(R.layout.printpagearticlelistcell, pageViewArticleList, false);
        }
        // The cell is rebound to this helper as its PDF view base, and its page-view base is
        // cleared.
        convertView.pageViewBase = null;
        convertView.pdfViewBase = this;

        decorateCellWithArticle(convertView, article);
        return convertView;
    }

    /**
     * Article comments count as not loaded while getSocialMediaComments() is null; in that case
     * the article starts loading with the cell as its display target, at priority 0.
     */
    private void decorateCellWithArticle(PageViewArticleListCell cell, ContentArticle article) {
        cell.decorateWithArticle(article);
        if (article.getSocialMediaComments() == null) {
            article.startLoadingWithDisplayTarget(cell, false, 0);
        }
    }

    // запуск загрузки для тайла, небольшое приоретизирование загрузки.
    private void downloadTile_LoadThread(final ImageTile imageTile, final int priority) {

        // The tile's content is loaded on the application's download thread, not on the calling
        // thread.
        final Runnable targetRunnable = new Runnable() {
            @Override
            public void run() {
                imageTile.getTile().startLoadingWithDisplayTarget(imageTile, false, priority);
            }
        };

        // Priorities 0 and 1 jump to the front of the download queue; everything else waits its
        // turn. The callers here use 4 and 5, so thumbnails always queue at the back.
        if (priority < 2)
            app.downloadThreadHandler.postAtFrontOfQueue(targetRunnable);
        else
            app.downloadThreadHandler.post(targetRunnable);
    }

    /**
     * Single-page mode keeps the index. In two-page mode frame 0 is the lone cover page 0, and
     * frame n starts at page 2n-1; for example, frame 3 starts at page 5 (pages 5 and 6).
     */
    private int frameIndexToPageIndex(int frameIndex, Boolean isSinglePage) {
        if (isSinglePage)
            return frameIndex;

        if (frameIndex == 0)
            return 0;

        return frameIndex * 2 - 1;
    }

    // Суперский способ получить Box'ы страницы.
    private ArrayList<BoxLink> getBoxsForPage(int page) {
        // Returns the page's own box list, which can be null when the page has none. It returns an
        // empty list when no issue is selected, the issue has no available pages, or the index is
        // at or past the page count.
        if (app.currentSelectedIssue != null) {
            if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly() != null && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
                if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > page) {
                    ContentPDF currentPage = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(page);
                    return currentPage.getBoxLinks();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Created on first use and then kept, so every tracked link goes through the same loader.
     */
    private ContentsOnTheWayToRootLoader getContentsOnTheWayToRootLoader() {
        if (contentsOnTheWayToRootLoader == null) {
            contentsOnTheWayToRootLoader = new ContentsOnTheWayToRootLoader();
        }
        return contentsOnTheWayToRootLoader;
    }

    private ContentFeed getCurrentIssueFeed() {
        return currentIssueFeed;
    }

    /**
     * Both helpers fit the page's image size into the app display size for their orientation;
     * landscape also passes the base context to the calculation.
     */
    private Size getFullPageSizeLandScape(ContentPDF pdf) {
        return ReaderLibApplicationBase.CalcLandscapeImageSize(new Size(pdf.getImageWidth(), pdf.getImageHeight()), app.GetAppDisplaySizeLandscape(), app.getBaseContext());
    }

    private Size getFullPageSizePortrait(ContentPDF pdf) {
        return ReaderLibApplicationBase.CalcPortraitImageSize(new Size(pdf.getImageWidth(), pdf.getImageHeight()), app.GetAppDisplaySizePortrait());
    }

    private float getHeightForPage(int page) {
        float height = 0;

        // Returns 0 when no issue is selected or it has no available pages. Indices past the last
        // page, or below -1, fall back to page 0.
        if (app.currentSelectedIssue != null && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
            if (page < -1 || page > app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1) {
                page = 0;
            }

            ContentPDF currentPage = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(page);
            height = currentPage.getImageHeight();
        }

        return height;
    }

    /**
     * Landscape: item n gives {2n-1, 2n} for middle items. Item 0 gives {-1}, which
     * getUniqueBoxesForFrameNo skips, and the last two items give only {2n-1}. Example with 6
     * items: item 2 gives {3,4} and item 4 gives {7}. Portrait gives {item} while the item is in
     * range, otherwise null.
     */
    private int[] getNumberOfPage() {

        int[] result;

        if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

            int startFrame = viewPager.getCurrentItem() * 2 - 1;

            if (viewPager.getCurrentItem() != 0 && viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 2) {
                result = new int[]{startFrame, startFrame + 1};
            } else {
                result = new int[]{startFrame};
            }

        } else {

            if (viewPager.getCurrentItem() >= 0 && viewPager.getCurrentItem() < viewPager.getAdapter().getCount()) {
                result = new int[]{viewPager.getCurrentItem()};
            } else {
                result = null;
            }
        }

        return result;

    }

    /**
     * Maps a box from page-image coordinates to screen coordinates: scale by the ratios, add the
     * image matrix translation, then add the horizontal offset to x only. Example: box left 100,
     * ratioWidth 0.5, translation x 20 and offset 300 give a screen left of 100*0.5+20+300 = 370.
     */
    private RectF getRectFForBox(float viewWidthOffset, float[] matrixValues, float ratioWidth, float ratioHeight, BoxLink box) {

        float left = (box.rect.left * ratioWidth + matrixValues[Matrix.MTRANS_X]) + viewWidthOffset;
        float top = (box.rect.top * ratioHeight + matrixValues[Matrix.MTRANS_Y]);
        float bottom = (box.rect.bottom * ratioHeight + matrixValues[Matrix.MTRANS_Y]);
        float right = (box.rect.right * ratioWidth + matrixValues[Matrix.MTRANS_X]) + viewWidthOffset;

        return new RectF(left, top, right, bottom);
    }

    // Возвращает уникальные Box'ы статей для страниц кадра.
    private ArrayList<BoxLink> getUniqueBoxesForFrameNo(int[] frames) {
        // Returns null while the article list is disabled in the dynamic config, so callers must
        // check the config first, as the adapter does.
        if (app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage()) {
            return null;
        }

        ArrayList<BoxLink> result = new ArrayList<>();

        // Frames equal to -1 or past the last available page are skipped, which lets the landscape
        // page pairs from getNumberOfPage go through unfiltered.
        for (int frameNum : frames) {
            if (frameNum != -1 && frameNum < currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size()) {
                ArrayList<BoxLink> boxes = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(frameNum).getBoxLinks();
                if (boxes != null) {
                    for (BoxLink box : boxes) {
                        if (box.getBoxContentType() == ContentType.article) {
                            Boolean addIt = true;

                            // Deduplicates by url, ignoring case. The first box seen keeps its
                            // place, so row order follows page order and then box order.
                            for (BoxLink compareBox : result) {
                                if (compareBox.url.equalsIgnoreCase(box.url)) {
                                    addIt = false;
                                    break;
                                }
                            }

                            if (addIt) {
                                result.add(box);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private float getWidthForPage(int page) {
        float width = 0;

        // Same lookup and fallbacks as getHeightForPage, but returns the page image width.
        if (app.currentSelectedIssue != null && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > 0) {
            if (page < -1 || page > app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1) {
                page = 0;
            }

            ContentPDF currentPage = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(page);
            width = currentPage.getImageWidth();
        }

        return width;
    }

    // Убераем весь список статей.
    private void hideArticleList() {
        // Returns early when the list is disabled or already not visible, which leaves any pending
        // timer alone in that case.
        if ((app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage() || pageViewArticleList.getVisibility() != View.VISIBLE)) {
            return;
        }

        // The pending auto-hide is cancelled so a timer started by an earlier show cannot fire
        // after a later show.
        if (hideArticleListTimer != null) {
            hideArticleListTimer.cancel();
            hideArticleListTimer.purge();
            hideArticleListTimer = null;
        }

        // INVISIBLE rather than GONE keeps the list's layout space, so the width and left values
        // read by adjustSizeOfArticleListView stay valid.
        pageViewArticleList.setVisibility(View.INVISIBLE);
    }

    // Убираем бары.
    private void hideBars(final View topBar, final View bottomBar) {
        // new Handler() binds to the calling thread's Looper, so this method has to run on a
        // thread that has one, such as the UI thread.
        hTop = new Handler();
        hBottom = new Handler();
        // The top bar is skipped when a navigation drawer is used. When the one-more-time flag is
        // set, the runnable reposts itself for another DELAY_HIDE_BARS and clears the flag, so
        // each delayHideBars call adds exactly one extra delay.
        if (!VarsBase.useNavigationDrawer) {
            hTop.postDelayed(new Runnable() {
                public void run() {

                    if (isRunOneMoreTimeTopBar()) {
                        hTop.postDelayed(this, DELAY_HIDE_BARS);
                        setRunOneMoreTimeTopBar(false);
                    } else {
                        Animation hide = AnimationUtils.loadAnimation(topBar.getContext(), R.anim.slide_up_topbar);
                        topBar.startAnimation(hide);
                    }
                }
            }, DELAY_HIDE_BARS);
        }
        if (getViewPager() != null) {
            if (getViewPager().getAdapter() != null) {
                // The bottom bar hides only when there is more than one pager item, matching
                // showBars. Only this runnable sets isBarsShow back to false, so with a single
                // item the bars stay marked as shown.
                if (getViewPager().getAdapter().getCount() > 1) {
                    hBottom.postDelayed(new Runnable() {
                        public void run() {

                            if (isRunOneMoreTimeBottomBar()) {
                                hBottom.postDelayed(this, DELAY_HIDE_BARS);
                                setRunOneMoreTimeBottomBar(false);
                            } else {
                                Animation hide = AnimationUtils.loadAnimation(bottomBar.getContext(), R.anim.slide_down_bottombar);
                                bottomBar.startAnimation(hide);
                                setBarsShow(false);
                            }
                        }
                    }, DELAY_HIDE_BARS);
                }
            }
        }
    }

    /**
     * Slides the thumbnail bar down and sets it to GONE when the animation ends. clearAnimation
     * comes first so the finished animation does not keep drawing the bar.
     */
    private void hideThumbnailBar() {
        Animation anim = AnimationUtils.loadAnimation(pageViewThumbnailBar.getContext(), R.anim.slide_down_bottombar);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pageViewThumbnailBar.clearAnimation();
                pageViewThumbnailBar.setVisibility(View.GONE);

            }
        });
        pageViewThumbnailBar.startAnimation(anim);
    }

    private boolean isRunOneMoreTimeBottomBar() {
        return runOneMoreTimeBottomBar;
    }

    private boolean isRunOneMoreTimeTopBar() {
        return runOneMoreTimeTopBar;
    }

    // Делению страниц для режима landscape !!!!!
    private int[] landscapeGetPagesForFrame(int frameNo, int pdfPageCount) {

        // The frame is turned into its first page with two-page rules, and the page's position
        // then decides the pair. Example with 10 pages: frame 0 gives {0}, frame 2 gives page 3
        // and {3,4}, and frame 5 gives page 9, the last page of an even count, so {9}.
        int pageNo = frameIndexToPageIndex(frameNo, false);
        int[] result;

        if (landscapeIsLeftPage(pageNo, pdfPageCount)) {

            // Because frameIndexToPageIndex returns only 0 or odd pages here, the left-page or
            // middle-page case decides every frame this method receives.
            result = new int[]{pageNo, pageNo + 1};

        } else if (landscapeIsRightPage(pageNo, pdfPageCount)) {

            result = new int[]{pageNo - 1, pageNo};

        } else if (landscapeIsMiddlePage(pageNo, pdfPageCount)) {

            result = new int[]{pageNo};

        } else {

            result = null;
        }

        return result;
    }

    /**
     * A left page is an odd index that is not the last page.
     */
    private Boolean landscapeIsLeftPage(int pageNo, int pdfPageCount) {
        return (pageNo % 2 == 1 && pageNo != pdfPageCount - 1);
    }

    /**
     * Pages shown alone: the cover (index 0), and the last page when the page count is even, since
     * that last index is odd and has no right partner.
     */
    private Boolean landscapeIsMiddlePage(int pageNo, int pdfPageCount) {
        if (pageNo == 0) {
            return true;
        }

        if (pageNo == pdfPageCount - 1 && pdfPageCount % 2 == 0) {
            return true;
        }

        return false;
    }

    /**
     * A right page is an even index other than the cover.
     */
    private Boolean landscapeIsRightPage(int pageNo, int pdfPageCount) {
        return (pageNo % 2 == 0 && pageNo != 0);
    }

    private int pageIndexToFrame(int page, boolean isCountNotAvaliblePage) {
        return pageIndexToFrame(page, isCountNotAvaliblePage, false);
    }

    /**
     * Index -1 is treated as page 0. With compensation, the locked pages in the paid-only array up
     * to and including this page are added to the index. When isCountNotAvaliblePage is true, the
     * index is returned as the frame itself (one page per item).
     */
    private int pageIndexToFrame(int page, boolean isCountNotAvaliblePage, boolean compensationForOutOfFrame) {
        if (page == -1) {
            page = 0;
        }

        if (compensationForOutOfFrame) {
            int pageOffends = 0;
            ArrayList<ContentPDF> freeArrayPDFPage = currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly();
            ContentPDF currentPDF = currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().get(page);
            int indexOfCurrent = currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().indexOf(currentPDF);
            for (int i = 0; i <= indexOfCurrent; ++i) {
                if (freeArrayPDFPage.get(i).isLocked()) {
                    pageOffends++;
                }
            }
            page += pageOffends;
        }
        if (isCountNotAvaliblePage) {
            return page;
        }

        int curFrame;

        // Otherwise page p goes to frame (p+1)/2, so pages 3 and 4 both land on frame 2 and page 1
        // on frame 1, matching the pairs from frameIndexToPageIndex.
        if (page == 0) {
            curFrame = 0;

        } else {
            curFrame = ++page / 2;
        }

        return curFrame;
    }

    // В основном из кэша вытаскиваем либо подготавливаем для загрузки
    private ImageTile prepareImageTileThumb(ContentFeed issueFeed, int frameNo, final int priority, boolean loadBitmapWithContent) {

        ImageTile result;

        // The tile for a page is built once and cached; later calls return the cached tile, even
        // if its bitmap has been unloaded since.
        if (!imageTilesThumbs.containsKey(frameNo)) {
            if (issueFeed.getIssuePDFPagesArrayWithPaidOnly() == null || issueFeed.getIssuePDFPagesArrayWithPaidOnly().size() <= 0) {
                result = null;

            } else {
                // The index is used on the paid-only page array, so frameNo has to be a page index
                // in that array.
                ContentPDF contentPDF = issueFeed.getIssuePDFPagesArrayWithPaidOnly().get(frameNo);

                Size sizeSlider;
                if (pageViewThumbnailBar != null && pageViewThumbnailBar.getThumbSize() != null) {
                    sizeSlider = pageViewThumbnailBar.getThumbSize();
                } else {
                    sizeSlider = new Size(VarsBase.PageView_ThumbnailBar_ImageWidth, VarsBase.PageView_ThumbnailBar_ImageHeight);
                }

                // The tile size is the page's original size, aspect-fitted into the thumbnail
                // bar's thumb size, or the VarsBase defaults when the bar or its size is missing.
                Size outSize = MiscHelpers.GetAspectFitSize(contentPDF.getOriginalPageSize(), sizeSlider);

                ContentImageTile contentImageTile = contentPDF.getContentImageTileSize(outSize);
                // The tile is drawn into the PDFView of the pager child tagged with the current
                // page's file path. When that child is not attached, the result is null and
                // nothing is cached, so a later call tries again.
                View activeView = viewPager.findViewWithTag(getCurrentPDF().getLocalFilePath());
                if (activeView != null) {
                    //Create new ImageTile and start loading

                    PDFView imageViewThumb = (PDFView) activeView.findViewById(R.id.image);
                    final ImageTile currentImageTile = new ImageTile(contentImageTile, null, frameNo, imageViewThumb, imageViewThumb);

                    result = currentImageTile;

                    synchronized (imageTilesThumbs) {
                        imageTilesThumbs.put(frameNo, result);
                    }
                    // Content is always downloaded; the bitmap is decoded with it only when
                    // loadBitmapWithContent is true, which is false for preloading and true for
                    // visible thumbs.
                    currentImageTile.setLoadBitmapWithContent(loadBitmapWithContent);
                    downloadTile_LoadThread(result, priority);

                } else {
                    result = null;
                }
            }

        } else {
            result = imageTilesThumbs.get(frameNo);
        }

        return result;
    }

    // Установка количества страниц.
    private void setCountPages(int page) {
        // Uses the count of available pages, the same count SetSizeAdapter uses.
        int count = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size();
        setCountPages(page, count);
    }

    // Установка количества страниц.
    private void setCountPages(int page, int count) {
        // Reads the counter from currentTopBar, so setCurrentTopBar has to run before the first
        // SetCurrentPage.
        TextView numberPages = (TextView) currentTopBar.findViewById(R.string.headerSeekBarNumberPage);

        Boolean showNext;
        Boolean showPrev;

        String numberPagesContent;
        // Portrait shows "p+1/count". Landscape shows the cover alone, the last page as
        // "count/count", and otherwise the pair. Example: landscape page 3 with 10 pages gives "4
        // - 5/10", and page 9 gives "10/10".
        if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            numberPagesContent = page + 1 + "/" + count;
            numberPagesContent = String.valueOf(numberPagesContent);
            numberPages.setText(numberPagesContent);

        } else {

            if (page + 1 == 1) {
                numberPagesContent = page + 1 + "/" + count;
                numberPagesContent = String.valueOf(numberPagesContent);
                numberPages.setText(numberPagesContent);

            } else if (page + 1 == count) {
                numberPagesContent = count + "/" + count;
                numberPages.setText(numberPagesContent);

            } else {

                numberPagesContent = (page + 1) + " - " + (page + 2 + "/" + count);
                numberPagesContent = String.valueOf(numberPagesContent);
                numberPages.setText(numberPagesContent);
            }
        }

        // The arrow flags come from the page index alone: one is false on the first page, the
        // other on the last page.
        showNext = checkLeftArrow(page);
        showPrev = checkRightArrow(page, count);

        // Goes to the view base passed to the constructor when there is one, otherwise to the
        // context cast to PDFViewBase.
        if (pdfViewBaseWithoutActivity != null) {
            pdfViewBaseWithoutActivity.setCounterPage(numberPagesContent, showNext, showPrev);
        } else {
            ((PDFViewBase) context).setCounterPage(numberPagesContent, showNext, showPrev);
        }
    }

    private void setRunOneMoreTimeBottomBar(boolean runOneMoreTimeBottomBar) {
        this.runOneMoreTimeBottomBar = runOneMoreTimeBottomBar;
    }

    private void setRunOneMoreTimeTopBar(boolean runOneMoreTimeTopBar) {
        this.runOneMoreTimeTopBar = runOneMoreTimeTopBar;
    }

    /**
     * Refreshes all current-page state from the pager. In landscape item n becomes page 2n-1 (item
     * 0 stays 0), and the stored pair is {p, p+1} even for the cover. Example: item 3 gives page 5
     * and the pair {5,6}.
     */
    public void SetCurrentPage() {

        if (viewPager != null) {
            int pageIndex = viewPager.getCurrentItem();

            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                if (pageIndex != 0) {
                    pageIndex = pageIndex * 2 - 1;
                }

                setPageNumber(new int[]{pageIndex, pageIndex + 1});

            } else {

                setPageNumber(new int[]{pageIndex});
            }

            currentPage = pageIndex;

            if (app.currentSelectedIssue != null) {
                if (pageIndex != -1) {
                    // currentPDF is updated only when the index falls inside the paid-only array;
                    // otherwise it keeps the previous page.
                    if (pageIndex < app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().size()) {
                        currentPDF = app.currentSelectedIssue.getIssuePDFPagesArrayWithPaidOnly().get(pageIndex);
                    }
                }
            }

            app.currentPage = currentPage;

            // Any page change pauses, hides and drops every inline video player, and resets the
            // app's playback position to 0.
            moveVideoPosition(0, 0);
            setCountPages(pageIndex);
        }
    }

    /**
     * Landscape uses count/2 + 1 items for both even and odd counts: 10 pages give 6 items (0,
     * 1-2, ..., 7-8, 9) and 9 pages give 5 (0, 1-2, ..., 7-8). Portrait uses one item per page.
     * Without a selected issue, size keeps its previous value.
     */
    public void SetSizeAdapter() {
        if (app.currentSelectedIssue != null) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() % 2 == 0) {
                    size = (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() / 2) + 1;
                } else {
                    size = (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() / 2) + 1;
                }

            } else {
                size = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size();
            }
        }
    }

    /**
     * Destroys every inline player and empties the list, unlike destroyVideoPlayer, which keeps
     * the destroyed players listed.
     */
    public void clearVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "clearVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.onDestroy();
            }
            sharedVideoPlayers.clear();
        }
    }

    // Переключаем флаги на один дополнительный прогон.
    public void delayHideBars() {
        // Only sets the flags; the hide runnables from hideBars read them. Several calls before a
        // runnable fires still add only one extra delay.
        setRunOneMoreTimeTopBar(true);
        setRunOneMoreTimeBottomBar(true);
    }

    /**
     * Destroys the players but leaves them in sharedVideoPlayers, so InitVideoPlayer can still
     * match and return one of them.
     */
    public void destroyVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "destroyVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.onDestroy();
            }
        }
    }

    /**
     * Рисует иконки аудио- и видеобоксов страницы.
     */
    public void drawBoxs(Canvas canvas, Paint paintArticles, Matrix matrix, int page, Matrix imageMatrix, float deltaX, float viewWidth, float viewHeight, float middleOfZoomBox) {

        // Icons are drawn only for single-tap boxes with visibility 1, and only the audio and
        // video types have icons; a box whose icon was never set is skipped.
        ArrayList<BoxLink> boxs = getBoxsForPage(page);

        if (boxs != null) {

            float[] matrixValues = new float[9];
            imageMatrix.getValues(matrixValues);

            float heightForPage = getHeightForPage(page);

            // Both ratios use deltaX as the zoom factor, so page-image coordinates scale by view
            // size over image size times the zoom.
            float ratioWidth = viewWidth / getWidthForPage(page) * deltaX;
            float ratioHeight = viewHeight / heightForPage * deltaX;

            for (BoxLink box : boxs) {

                RectF rfBoxSize = getRectFForBox(middleOfZoomBox, matrixValues, ratioWidth, ratioHeight, box);

                // Поддержка двух кейтегорий ссылок.
                if (BoxLink.IsSingleTapBoxType(box.getBoxContentType()) && box.visibility == 1) {

                    Bitmap icon = null;

                    switch (box.getBoxContentType()) {
                        case externalAudio: {
                            icon = audioBoxIcon;
                            break;
                        }
                        case externalVideo: {
                            icon = videoBoxIcon;
                            break;
                        }
                        default:
                            break;
                    }

                    // Если иконка не пуста.
                    if (icon != null) {

                        int bitmapWidth = icon.getWidth();
                        int bitmapHeight = icon.getHeight();
                        // The shared matrix is reset for each icon, so nothing from a previous box
                        // or caller carries over.
                        matrix.reset();

                        float scaleBitmap = 1;
                        float scaleByWidth = 1;
                        float scaleByHeight = 1;

                        // The icon may fill 80% of the box on each axis. It is only shrunk, never
                        // enlarged, and one scale keeps its aspect. Example: box 100x50 gives a
                        // cell of 80x40; a 64x64 icon gets width scale 1 and height scale 0.625,
                        // so it is drawn at 40x40.
                        int iconCellWidth = (int) ((float) rfBoxSize.width() * 0.8f);
                        int iconCellHeight = (int) ((float) rfBoxSize.height() * 0.8f);

                        if (iconCellWidth < bitmapWidth) {
                            scaleByWidth = (float) iconCellWidth / (float) bitmapWidth;
                        }

                        if (iconCellHeight < bitmapHeight) {
                            scaleByHeight = (float) iconCellHeight / (float) bitmapHeight;
                        }

                        if (scaleByHeight < scaleByWidth) {
                            scaleBitmap = scaleByHeight;
                        } else {
                            scaleBitmap = scaleByWidth;
                        }

                        int realBitmapWidth = (int) ((float) icon.getWidth() * scaleBitmap);
                        int realBitmapHeight = (int) ((float) icon.getHeight() * scaleBitmap);

                        // Centres the scaled icon: with the numbers above the offsets are
                        // (100-40)/2 = 30 and (50-40)/2 = 5.
                        float iconX = (rfBoxSize.width() - realBitmapWidth) / 2.0f;
                        float iconY = (rfBoxSize.height() - realBitmapHeight) / 2.0f;

                        // postTranslate followed by preScale makes the scale apply first, around
                        // the bitmap origin, and the translation second, so the offset is not
                        // scaled.
                        matrix.postTranslate(rfBoxSize.left + iconX, rfBoxSize.top + iconY);

                        matrix.preScale(scaleBitmap, scaleBitmap);
                        canvas.drawBitmap(icon, matrix, paintArticles);
                    }
                }
            }
        }
    }

    // Возвращает боксы с автозапуском на странице.
    public ArrayList<BoxLink> getBoxForAutoPlay(int page, float forMultipleWidth, boolean isLandscape, float pageViewHeight, float pageViewWidth, Matrix imageMatrix) {

        float[] matrixValues = new float[9];
        imageMatrix.getValues(matrixValues);

        // In landscape the middle items show two pages side by side, so each page gets half the
        // view width; the cover and the last page keep the full width.
        if (this.currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > this.currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageViewWidth = pageViewWidth / 2F;
        }

        ArrayList<BoxLink> result = new ArrayList<>();

        // One ratio for both axes keeps boxes in the page's aspect; it is based on the width of
        // currentPage, while the boxes come from the page argument.
        float imageRatio = pageViewWidth / getWidthForPage(this.currentPage);
        ArrayList<BoxLink> boxs = getBoxsForPage(page);

        float pageWidth = getWidthForPage(this.currentPage);
        float pageHeight = getHeightForPage(this.currentPage);

        //Get normal for X
        float middleDeltaX = forMultipleWidth * matrixValues[Matrix.MSCALE_X];

        if (boxs != null) {

            for (BoxLink box : boxs) {

                if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {

                    RectF rfBoxDeviceSize = getRectFForBox(middleDeltaX, matrixValues, imageRatio, imageRatio, box);

                    if (this.currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > this.currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // When the view is relatively taller than the page, the fitted page is
                        // centred vertically and boxes are moved down by half the spare height.
                        // Example: view 500x800 and page 1000x1200 give 1.6 > 1.2; the fitted
                        // height is 500/1000*1200 = 600, the spare is 200, and the shift is 100.
                        float pageViewArea = pageViewHeight / pageViewWidth;
                        float pageTrueArea = pageHeight / pageWidth;

                        if (pageViewArea > pageTrueArea) {

                            float reminder = (pageViewHeight - pageViewWidth / pageWidth * pageHeight);
                            int half = (int) (reminder / 2.0f);
                            rfBoxDeviceSize.top = rfBoxDeviceSize.top + half;
                            rfBoxDeviceSize.bottom += half;
                        }
                    }

                    // Only boxes with autoplay 1 that have not yet run are returned, each with its
                    // screen rect stored for sizing a player. It returns null when the page has no
                    // box list.
                    if ((box.autoplay == 1) && !box.getAutoplayExecuted()) {
                        box.setDeviceRect(rfBoxDeviceSize);
                        result.add(box);
                    }
                }
            }

            return result;

        } else {
            return null;
        }
    }

    // Вычисление и поиск бокса при нажатии на него.
    public BoxLink getBoxForPosition(float x, float y, float deltaZoom, float viewWidth, float left, float middleOfZoomBox, int page, Matrix matrix, boolean isSinglePageOnly, boolean isSingleTapResult) {

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        // The left argument times deltaZoom is used as the view height in the letterbox correction
        // below, in the same way as in getBoxForAutoPlay.
        float imageRatio = viewWidth / getWidthForPage(this.currentPage) * deltaZoom;
        ArrayList<BoxLink> boxs = getBoxsForPage(page);

        float pageViewHeight = left * deltaZoom;
        float pageViewWidth = viewWidth * deltaZoom;

        float pageWidth = getWidthForPage(this.currentPage);
        float pageHeight = getHeightForPage(this.currentPage);

        //Get normal for X
        float middleDeltaX = middleOfZoomBox * matrixValues[Matrix.MSCALE_X];

        if (boxs != null) {

            for (BoxLink box : boxs) {

                // A single-tap query only considers single-tap box types and a double-tap query
                // only double-tap types. The first box in list order whose screen rect contains
                // the point wins and gets that rect stored.
                if (isSingleTapResult) {

                    if (BoxLink.IsSingleTapBoxType(box.getBoxContentType())) {

                        RectF rfBoxDeviceSize = getRectFForBox(middleDeltaX, matrixValues, imageRatio, imageRatio, box);

                        if (this.currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > this.currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                            float pageViewArea = pageViewHeight / pageViewWidth;
                            float pageTrueArea = pageHeight / pageWidth;

                            if (pageViewArea > pageTrueArea) {
                                float reminder = (pageViewHeight - pageViewWidth / pageWidth * pageHeight);
                                int half = (int) (reminder / 2.0f);
                                rfBoxDeviceSize.top = rfBoxDeviceSize.top + half;
                                rfBoxDeviceSize.bottom += half;
                            }
                        }

                        if (rfBoxDeviceSize.contains(x, y)) {
                            box.setDeviceRect(rfBoxDeviceSize);
                            return box;
                        }
                    }

                } else {

                    if (BoxLink.IsDoubleTapBoxType(box.getBoxContentType())) {

                        RectF rfBoxDeviceSize = getRectFForBox(middleDeltaX, matrixValues, imageRatio, imageRatio, box);

                        if (this.currentPage > 0 && app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1 > this.currentPage && currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

                            float pageViewArea = pageViewHeight / pageViewWidth;
                            float pageTrueArea = pageHeight / pageWidth;

                            if (pageViewArea > pageTrueArea) {

                                float reminder = (pageViewHeight - pageViewWidth / pageWidth * pageHeight);
                                int half = (int) (reminder / 2.0f);
                                rfBoxDeviceSize.top = rfBoxDeviceSize.top + half;
                                rfBoxDeviceSize.bottom += half;
                            }
                        }

                        if (rfBoxDeviceSize.contains(x, y)) {
                            box.setDeviceRect(rfBoxDeviceSize);
                            return box;
                        }

                    }
                }
            }

            // Returns null both when nothing was hit and when the page has no box list.
            return null;
        } else {
            return null;
        }
    }

    // Возвращает боксы всех текущих страниц.
    public ArrayList<BoxLink> getBoxsCurrentPage() {

        // Needs pageNumber from SetCurrentPage. Negative indices and indices past the last page (a
        // landscape pair can run past it) are skipped, as are pages without box lists.
        final ArrayList<BoxLink> collectionBoxsForPage = new ArrayList<>();

        for (int indexPage : pageNumber) {
            if (indexPage >= 0) {
                if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() > indexPage) {
                    if (app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(indexPage).getBoxLinks() != null) {
                        collectionBoxsForPage.addAll(getBoxsForPage(indexPage));
                    }
                }
            }
        }

        return collectionBoxsForPage;
    }

    public Context getContext() {
        return context;
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }

    public ContentPDF getCurrentPDF() {
        return currentPDF;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public int getSize() {
        return size;
    }

    /**
     * Fills imageTile[0] and, for a landscape pair, imageTile[1], so the array needs at least two
     * slots. It returns false only when the frame is outside 0..last frame. A page whose tile
     * cannot be prepared leaves its slot null.
     */
    public boolean getThumbsForFrame(int frameNo, boolean isSinglePage, ImageTile[] imageTile) {
        // Request thumbs preloading

        for (int i = 0; i < 2; ++i) {
            imageTile[i] = null;
        }

        ContentFeed issueFeed = currentIssueFeed;
        int pagesModCount = issueFeed.getIssuePDFPagesArrayWithPaidOnly().size();
        // The last frame comes from the last page index. Single-page mode passes isSinglePage as
        // isCountNotAvaliblePage, so the page index itself is returned. Example for two-page mode:
        // 10 pages give (9+1)/2 = 5.
        int maxFrameCount = pageIndexToFrame(pagesModCount - 1, isSinglePage);

        if (frameNo < 0 || frameNo > maxFrameCount) {

            return false;

        } else {
            int[] pages = {frameNo};
            if (!isSinglePage) {
                pages = landscapeGetPagesForFrame(frameNo, pagesModCount);
            }

            for (int i = 0; i < pages.length; ++i) {

                int pageNo = pages[i];
                ImageTile currentImageTile;
                if (imageTilesThumbs.containsKey(pageNo)) {
                    currentImageTile = imageTilesThumbs.get(pageNo);
                } else {
                    currentImageTile = null;
                }

                if (currentImageTile == null) {

                    // Visible thumbs are built at priority 5 with the bitmap decoded together with
                    // the content.
                    currentImageTile = prepareImageTileThumb(issueFeed, pageNo, 5, true);

                    if (currentImageTile == null) {
                        Log.e(TAG, "Tile for page null continue!!!!!!!");
                        continue;

                    }
                } else {

                    // A tile whose content is ready but whose bitmap is missing, for example after
                    // unloadThumbBitmaps, is queued again with bitmap loading on.
                    if (currentImageTile.IsContentLoaded() && !currentImageTile.IsBitmapLoaded()) {
                        currentImageTile.setLoadBitmapWithContent(true);
                        downloadTile_LoadThread(currentImageTile, 5);
                    }
                }

                // Locked pages are flagged on the tile so the bar can draw them as paid-only.
                boolean isPaid = (currentIssueFeed.getIssuePDFPagesArrayWithPaidOnly().get(pageNo).isLocked());
                currentImageTile.setForPaidOnlyPage(isPaid);
                imageTile[i] = currentImageTile;
            }
        }

        return true;
    }

    public PageViewThumbnailBar getPageViewThumbnailBar() {
        return pageViewThumbnailBar;
    }

    public PDFViewPager getViewPager() {
        return viewPager;
    }

    public void initListArticles() {
        // Does nothing while the article list is disabled in the dynamic config; the list view and
        // its adapter are then never set up.
        if ((app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            return;
        }

        pageViewArticleList = (ListView) ((ReaderActivityBase) context).findViewById(R.string.pageViewArticleListId);

        if (pageViewArticleList != null) {
            pageViewArticleList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Scrolling that comes to rest or starts a fling shows the list again and
                    // restarts its auto-hide timer, so the list stays up while the user is working
                    // with it.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        showArticleList(true);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // set adapter.
            pageViewArticleList.setAdapter(new PageViewArticleListAdapter());
            pageViewArticleList.invalidateViews();


        }
        // Aligns the list's top with the top of the fitted page, with at least 30 px of margin,
        // before the posted resize runs.
        if (VarsBase.articleListViewAlignedToTopOfPage) {
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) pageViewArticleList.getLayoutParams();
            ll.topMargin = articleListViewTopOffsetOfPage(30);
            pageViewArticleList.setLayoutParams(ll);
        }
        adjustSizeOfArticleListView();
    }

    public boolean isBarsShow() {
        return isBarsShow;
    }

    public boolean isBlockHideBar() {
        return isBlockHideBar;
    }

    public void moveVideoPosition(float x, float y) {
        if (sharedVideoPlayers != null) {
            // Each player is paused on the UI thread, but the list is cleared right away; the
            // posted runnables hold their own references, so they still run. The app-wide
            // fullscreen, position and playing state is reset as well.
            for (final VideoPlayer videoPlayer : sharedVideoPlayers) {

                ((ReaderActivityBase) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayer.hideProgressBar();
                        if (videoPlayer.getPlayer() != null && videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                            videoPlayer.getPlayer().removeListener(videoPlayer);
                            videoPlayer.getPlayer().getPlayerControl().pause();
                        }
                        app.isFullscreen = false;
                        app.currentVideoPosition = 0;
                        app.isPlay = false;
                        videoPlayer.onPause();
                        videoPlayer.hideOutOfScreen();
                    }
                });
            }
            sharedVideoPlayers.clear();
        }
    }

    /**
     * Same pausing as moveVideoPosition, but done directly on the calling thread and without
     * resetting the app's playback state.
     */
    public void pauseVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "pauseVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.hideProgressBar();
                if (videoPlayer.getPlayer() != null && videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                    videoPlayer.getPlayer().removeListener(videoPlayer);
                    videoPlayer.getPlayer().getPlayerControl().pause();
                }
                videoPlayer.onPause();
                videoPlayer.hideOutOfScreen();
            }
            sharedVideoPlayers.clear();
        }
    }

    /**
     * A player that is already playing is resumed and started. Otherwise it gets the page and box
     * and is prepared. Either way it then seeks to app.currentVideoPosition, which
     * moveVideoPosition resets to 0 when the page changes.
     */
    public void playMp4VideoInBox(BoxLink box, int i) {
        if (VarsBase.enableMp4Video) {
            Log.d(TAG, "playMP4VideoInBox");
            VideoPlayer videoPlayer = InitVideoPlayer(box);

            if (videoPlayer != null) {
                if (videoPlayer.getPlayer() != null && videoPlayer.getPlayer().getPlayerControl().isPlaying()) {
                    videoPlayer.onResume();
                    videoPlayer.getPlayer().getPlayerControl().start();
                } else {
                    videoPlayer.pageNo = i;
                    videoPlayer.box = box;
                    videoPlayer.preparePlayer();
                    sharedVideoPlayers.get(sharedVideoPlayers.indexOf(videoPlayer)).onResume();
                }
                videoPlayer.getPlayer().seekTo(app.currentVideoPosition);
            }
        }
    }

    public void preloadImageTileThumbs_LoadThread() {
        // Runs on the pre-download thread and prepares a tile for every page index at priority 4
        // without decoding bitmaps; tiles that getThumbsForFrame later needs then only have to
        // decode.
        app.preDownloadThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                int itemsCount = currentIssueFeed.getIssuePagesArray_AvailableOnly().size();
                for (int i = 0; i < itemsCount; ++i) {
                    prepareImageTileThumb(currentIssueFeed, i, 4, false);
                }
            }
        });
    }

    /**
     * Frees the thumbnail bitmaps on low memory; the thumbnail bar loads them again as it draws them.
     */
    public void unloadThumbBitmaps() {
        // The loop runs over a snapshot of the values, so tiles added by the preload thread during
        // the loop are not part of this pass.
        for (ImageTile imageTile : new ArrayList<>(imageTilesThumbs.values())) {
            imageTile.unloadBitmap();
        }
    }

    /**
     * Removes the pager child tagged with the given name, if there is one.
     */
    void removeIfExist(String nameFrame) {
        if (getViewPager() != null) {
            View v = getViewPager().findViewWithTag(nameFrame);
            if (v != null) {
                getViewPager().removeView(v);
            }
        }
    }

    public void removeNotUsedView() {
        removeNotUsedView(MAX_CHILDS);
    }

    // удаляем лишние вьюшки.
    public void removeNotUsedView(int saveChilds) {
        // Keeps the last saveChilds children and removes from index rem down to 0. Example with
        // saveChilds 5: 8 children give rem 2 and remove indices 2, 1 and 0, leaving 5. 6 children
        // give rem 0 and remove nothing, leaving 6.
        if (getViewPager() != null) {
            int count = getViewPager().getChildCount();
            if (count > saveChilds) {
                int rem = count - saveChilds - 1;

                if (rem > 0) {
                    for (int iv = rem; childExistAt(iv); --iv) {
                        if (iv >= 0) {
                            getViewPager().removeViewAt(iv);
                        }
                    }
                }
            }
        }
    }

    public void resetVideoSize() {
        if (sharedVideoPlayers != null) {
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.resetSize();
            }
        }
    }

    public void resumeVideoPlayer() {
        if (sharedVideoPlayers != null) {
            Log.d(TAG, "resumeVideo");
            for (VideoPlayer videoPlayer : sharedVideoPlayers) {
                videoPlayer.onResume();
            }
        }
    }

    /**
     * The config and adapter checks come after the resize is posted, so a missing adapter still
     * gets the resize.
     */
    public void runArticleList() {
        if ((app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            return;
        }

        adjustSizeOfArticleListView();

        if (pageViewArticleList == null || pageViewArticleList.getAdapter() == null) {
            return;
        }

        // The issue's container and the box list for the visible pages are looked up on the
        // download thread; the result is then posted back to the UI thread to refresh the rows and
        // show or hide the list.
        app.downloadThreadHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                ContentFeed feed = currentIssueFeed;
                feed.getIssueDcsm();

                int[] numbers = getNumberOfPage();
                getUniqueBoxesForFrameNo(numbers);

                ((ReaderActivityBase) context).findViewById(android.R.id.content).post(new Runnable() {
                    @Override
                    public void run() {
                        pageViewArticleList.invalidateViews();

                        if (pageViewArticleList.getAdapter().getCount() > 0) {
                            showArticleList();
                        } else {
                            hideArticleList();
                        }
                    }
                });

            }
        });
    }

    /**
     * Only double-tap box types are handled, so a single-tap box returns here without doing
     * anything.
     */
    public void runDoubleTapEvent(float x, float y, BoxLink currentBox) {
        if (currentBox == null) {
            return;
        }

        BoxLink tempBox = null;

        if (BoxLink.IsDoubleTapBoxType(currentBox.getBoxContentType())) {
            tempBox = currentBox;
        }

        if (tempBox == null) {
            return;
        }

        switch (tempBox.getBoxContentType()) {

            case article:
                // An article opens through a transition into the article web view. The app's click
                // holder, selected article and selected feed are set, and the click tracked, only
                // when the transition really opens.
                final ContentArticle articleToLoad = getCurrentIssueFeed().getIssueDcsm().getContentArticle(tempBox.url);
                Intent intent = new Intent();
                intent.setClass(getContext(), app.getArticleWebViewClass());
                TransitionTarget transitionTarget = new TransitionTarget(articleToLoad, intent);
                TransitionHelper helper = new TransitionHelper(((ReaderActivityBase) getContext()), transitionTarget, true);

                final BoxLink targetBox = tempBox;
                helper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        if (app.clickHolder != null) {
                            app.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
                        }
                        app.currentSelectedArticle = articleToLoad;
                        app.currentSelectedFeed = getCurrentIssueFeed();
                        trackEventLinkClick(targetBox);
                    }

                    @Override
                    public void onWillCancel() {

                    }
                });
                helper.go();
                break;
            case image:

                // An image box opens the gallery of the article named by "articleUrl" in the
                // image's extra data, and only when that article's gallery has items. No extra
                // data ends the tap; a JSON error is printed and ignored.
                ContentImage currentImage = getCurrentIssueFeed().getIssueDcsm().getContentImage(tempBox.url);
                currentImage.syncContentObjectWithDatabase();

                JSONObject jsonObject = currentImage.getExtraData();
                if (jsonObject == null) {
                    return;
                }

                try {
                    String currentArticleUrlInIssue = jsonObject.getString("articleUrl");
                    ContentArticle article = app.currentSelectedIssue.getIssueDcsm().getContentArticle(currentArticleUrlInIssue);

                    if (currentArticleUrlInIssue != null && article.getGallery().getItems().size() > 0) {
                        // The app's selected issue is set to this feed before the gallery starts.
                        app.currentSelectedIssue = getCurrentIssueFeed();

                        final Intent intentForGallery = new Intent();
                        intentForGallery.setClass(getContext(), app.getGalleryClass());
                        intentForGallery.putExtra("DEFAULT_ITEM_URL", tempBox.url);
                        intentForGallery.putExtra("ARTICLE_URL", currentArticleUrlInIssue);
                        ((ReaderActivityBase) getContext()).startActivity(intentForGallery);
                        trackEventLinkClick(tempBox);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Open links
     */
    public void runningBoxEvent(final BoxLink boxLink, final int currentPage) {
        // Определяем событие клика на элемент от ContentType и запускаем соответствующий событие.
        ContentPDF contentPDF = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(currentPage);
        if (boxLink == null) {
            return;
        }

        switch (boxLink.getBoxContentType()) {
            case printPage:
                // A print-page link resolves its target by image source. On open it moves the
                // pager there and tracks the jump; a target not in the available pages is ignored.
                final ContentPDF pageToJumpTo = app.currentSelectedIssue.getIssueDcsm().getContentPDFFromImageSrc(boxLink.url);
                TransitionTarget transitionTarget = new TransitionTarget(pageToJumpTo);
                TransitionHelper helper = new TransitionHelper(((ReaderActivityBase) context), transitionTarget, false);
                helper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        try {
                            int iPDFPage = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().indexOf(pageToJumpTo);
                            if (iPDFPage > -1) {
                                ReaderLibApplicationBase.getInstance().currentPage = iPDFPage;
                                setCurrentPageForAdapter(iPDFPage);
                                analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Print page", pageToJumpTo.getTitle());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onWillCancel() {

                    }
                });
                helper.go();
                break;

            case externalAudio: {
                try {
                    ContentAudio audio = currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLink.url);
                    ((ReaderActivityBase) context).PlayContentAudio(audio);
                    trackEventLinkClick(boxLink);
                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                }
                break;
            }
            case externalVideo: {
                try {
                    // Urls that do not end in ".mp4" open the article web view in video mode with
                    // the click holder set to return to the print page. An mp4 url is stored in
                    // the app as the current box and page and plays inline in the box.
                    if (!boxLink.url.endsWith(".mp4")) {
                        Log.d(TAG, "Run boxs: " + boxLink.url);
                        ContentVideo video = currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLink.url);
                        ((ReaderActivityBase) context).readerLibApplication.currentSelectedArticle = video;
                        ((ReaderActivityBase) context).readerLibApplication.currentSelectedFeed = currentIssueFeed;

                        final Intent intent = new Intent();
                        intent.putExtra("displayVideoArticle", true);
                        intent.setClass(((ReaderActivityBase) context), ((ReaderActivityBase) context).readerLibApplication.getArticleWebViewClass());

                        if (app.clickHolder != null) {
                            app.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
                            app.clickHolder.setOpenOperationToBack(ClickHolder.OPEN_PRINT_PAGE_CONTENT);
                        }

                        ((Activity) getContext()).startActivity(intent);

                    } else {
                        ((ReaderActivityBase) context).readerLibApplication.currentBox = boxLink;
                        ((ReaderActivityBase) context).readerLibApplication.currentIndexForBox = currentPage;
                        ((ReaderActivityBase) context).readerLibApplication.isPlay = true;
                        playMp4VideoInBox(boxLink, currentPage);
                    }

                    trackEventLinkClick(boxLink);

                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                }

                break;
            }
            case externalTel:

                try {
                    // Calls are placed only when the app reports phone links as supported; a bare
                    // number gets "tel:" prepended before ACTION_CALL is sent.
                    if (((ReaderActivityBase) context).readerLibApplication.isPhoneCallLinkSupported()) {
                        String tel;
                        if (!boxLink.url.startsWith("tel:")) {
                            tel = "tel:" + boxLink.url;
                        } else {
                            tel = boxLink.url;
                        }
                        ((ReaderActivityBase) context).readerLibApplication.currentPage = currentPage;
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(tel));
                        context.startActivity(intent);
                        analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Call", tel);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                }

                break;
            case externalUrl:
                ((ReaderActivityBase) context).readerLibApplication.currentPage = currentPage;

                try {
                    String urlString = boxLink.url;
                    if (!urlString.toLowerCase().startsWith("http://") && !urlString.toLowerCase().startsWith("https://")) {
                        urlString = "http://" + urlString;
                    }

                    ReaderLibApplicationBase.showBrowserActivityWithURL(urlString, viewPager.getContext());
                    analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Hyperlink", urlString);
                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                }
                break;

            case externalEmail:

                // The address is trimmed, prefixed with "mailto:" when needed, and parsed so that
                // only the recipient goes into the app's mail intent, which is shown through a
                // chooser. Any failure is logged at debug level and the tap does nothing.
                try {
                    String email = "";
                    ((ReaderActivityBase) context).readerLibApplication.currentPage = currentPage;
                    email = boxLink.url.trim();

                    if (!email.toLowerCase().startsWith("mailto:")) {
                        email = "mailto:" + email;
                    }

                    MailTo mt = MailTo.parse(email);

                    Intent i = ((ReaderActivityBase) context).readerLibApplication.createEmailIntent();
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    context.startActivity(((ReaderActivityBase) context).readerLibApplication.createEmailChooserIntent(i));
                    analyticsManager.trackEventLinkClickOnPDFPage(contentPDF, currentIssueFeed, "Email", email);

                } catch (Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    // Количество страниц.
    public void seekBarSetMax() {
        // The seek bar exists only after setBottomBar, and size has to come from SetSizeAdapter
        // first for the maximum to be right.
        if (seekBar != null && currentIssueFeed != null) {
            // The progress range is 0..size - 1, one step per pager item, and the progress is the
            // item of currentPage, which in landscape shows pages 2n - 1 and 2n.
            seekBar.setMax(size - 1);
            seekBar.setProgress(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? (currentPage + 1) / 2 : currentPage);
        }
    }

    public void setAudioBoxIcon(Bitmap audioBoxIcon) {
        this.audioBoxIcon = audioBoxIcon;
    }

    public void setBarsShow(boolean barsShow) {
        isBarsShow = barsShow;
    }

    public void setBottomBar(View view) {
        bottomBar = view;
        // Finds the seek bar inside the given bottom bar and attaches the listener that drives the
        // page jump and the thumbnail bar.
        seekBar = (SeekBar) bottomBar.findViewById(R.string.pageViewBottomBar_seekBarId);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                // Progress is a pager item. In landscape, item n becomes its first page 2n-1 (item
                // 0 stays page 0); for example, item 3 jumps to page 5.
                int frameNo = seekBar.getProgress();

                int pageIndex;

                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && frameNo != 0) {
                    pageIndex = frameNo * 2 - 1;
                } else {
                    pageIndex = frameNo;
                }

                final ContentPDF pageToJumpTo = app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(pageIndex);

                TransitionTarget transitionTarget = new TransitionTarget(pageToJumpTo);
                TransitionHelper helper = new TransitionHelper(((ReaderActivityBase) context), transitionTarget, false);
                helper.setTransitionHelperListener(new TransitionHelper.TransitionHelperListener() {
                    @Override
                    public void onWillOpenTarget() {
                        // On open, the page index is looked up again in the available pages, the
                        // pager is moved, and SetCurrentPage refreshes the counter and the current
                        // PDF before the jump is tracked.
                        int iPDFPage = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().indexOf(pageToJumpTo);

                        if (iPDFPage > -1) {
                            ReaderLibApplicationBase.getInstance().currentPage = iPDFPage;

                            setCurrentPageForAdapter(iPDFPage);

                            SetCurrentPage();
                            analyticsManager.trackEventLinkClickOnPDFPage(currentPDF, currentIssueFeed, "Print page", pageToJumpTo.getTitle());
                        }
                    }

                    @Override
                    public void onWillCancel() {
                    }
                });
                helper.go();

                // The thumbnail bar is made invisible and then animated down; the animation's end
                // sets it to GONE.
                if (pageViewThumbnailBar != null) {
                    pageViewThumbnailBar.setVisibility(View.INVISIBLE);
                }

                hideThumbnailBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showThumbnailBar();
                if (pageViewThumbnailBar != null) {
                    pageViewThumbnailBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Each progress step pushes the bar auto-hide back by one delay and tells the
                // thumbnail bar which frame to centre, out of the maximum.
                delayHideBars();

                if (pageViewThumbnailBar != null) {

                    pageViewThumbnailBar.currentFrameNoChanged(progress, seekBar.getMax());

                }
            }
        });
    }

    public void setCurrentIssueFeed(ContentFeed currentIssueFeed) {
        this.currentIssueFeed = currentIssueFeed;
    }

    public void setCurrentOrientation(int currentOrientation) {
        this.currentOrientation = currentOrientation;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Moves the pager to the item that shows page index page. In landscape an odd page p goes to p
     * / 2 + 1 and an even page p goes to p / 2, so pages 3 and 4 both go to item 2. Page 0 passes
     * through unchanged, and -1 means page 0. Any exception here is logged and swallowed.
     */
    public void setCurrentPageForAdapter(int page) {
        try {
            if (page == -1) {
                page = 0;
            } else if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (page != 0) {
                    if (page % 2 == 0) {
                        page = page / 2;
                    } else {
                        page = page / 2 + 1;
                    }
                }
            } else {
                // Portrait with a video playing: a jump to the page just before the video box's
                // page lands on the box's page instead. Example: a box on page 4 and a target of 3
                // give item 4.
                if (app.isPlay) {
                    if (page + 1 == app.currentIndexForBox) {
                        page = app.currentIndexForBox;
                    }
                }
            }
            viewPager.setCurrentItem(page, false);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    public void setCurrentTopBar(View view) {
        currentTopBar = view;
    }

    void setPageNumber(int[] pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageViewThumbnailBar(PageViewThumbnailBar pageViewThumbnailBar) {
        this.pageViewThumbnailBar = pageViewThumbnailBar;
        // The thumbnail bar gets its data source from the view base when there is one, otherwise
        // from the context cast to PDFViewBase.
        if (pdfViewBaseWithoutActivity != null) {
            this.pageViewThumbnailBar.setDataSource(pdfViewBaseWithoutActivity);
        } else {
            this.pageViewThumbnailBar.setDataSource(((PDFViewBase) context));
        }
    }

    public void setVideoBoxIcon(Bitmap videoBoxIcon) {
        this.videoBoxIcon = videoBoxIcon;
    }

    public void setViewPager(PDFViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Shows the bars, or, when they are already shown, only pushes their auto-hide back.
     */
    public void showAndHideBars() {
        showBars(currentTopBar, bottomBar);
    }

    // Просто показываем адаптер списка.
    private void showArticleList() {
        showArticleList(true);
    }

    // Показываем список статей и при необходимости запускаем таймер его скрытия.
    public void showArticleList(Boolean autoHide) {
        if ((app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage())) {
            return;
        }

        // The list becomes visible only when the adapter has rows, but the hide timer below is
        // still restarted either way.
        if (pageViewArticleList.getAdapter() != null && pageViewArticleList.getAdapter().getCount() > 0) {
            pageViewArticleList.setVisibility(View.VISIBLE);
        }

        // Cancelling the old timer ends its thread, so only the newest show can hide the list.
        if (hideArticleListTimer != null) {
            hideArticleListTimer.cancel();
            hideArticleListTimer.purge();
        }

        if (autoHide) {
            // Each auto-hiding show starts a new Timer thread. Its task hops to the UI thread,
            // because hideArticleList touches the view.
            hideArticleListTimer = new Timer("PageViewHideTimer");

            hideArticleListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((ReaderActivityBase) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideArticleList();
                        }
                    });
                }
            }, DELAY_HIDE_BARS);
        }
    }

    // Показываем бары
    public void showBars(final View topBar, final View bottomBar) {
        // On the first call the bars slide in and a hide is scheduled. While they are marked
        // shown, a call only adds one extra hide delay.
        if (!isBarsShow()) {
            setBarsShow(true);
            if (!VarsBase.useNavigationDrawer) {
                Animation show = AnimationUtils.loadAnimation(topBar.getContext(), R.anim.slide_down_topbar);
                topBar.setVisibility(View.VISIBLE);
                topBar.startAnimation(show);
            }
            if (getViewPager() != null) {
                if (getViewPager().getAdapter() != null) {
                    // The bottom bar is shown only for more than one pager item, the same
                    // condition under which hideBars hides it.
                    if (getViewPager().getAdapter().getCount() > 1) {
                        Animation show = AnimationUtils.loadAnimation(bottomBar.getContext(), R.anim.slide_up_bottombar);
                        bottomBar.setVisibility(View.VISIBLE);
                        bottomBar.startAnimation(show);
                    }
                }
            }
            hideBars(topBar, bottomBar);

        } else {
            delayHideBars();
        }
    }

    /**
     * The thumbnail bar is made visible before its slide-up starts, so the animation has something
     * to draw.
     */
    private void showThumbnailBar() {

        Animation anim = AnimationUtils.loadAnimation(pageViewThumbnailBar.getContext(), R.anim.slide_up_bottombar);
        pageViewThumbnailBar.setVisibility(View.VISIBLE);
        pageViewThumbnailBar.startAnimation(anim);
    }

    // Запоминаем ссылку для аналитики и загружаем родительские контенты до корня.
    private void trackEventLinkClick(BoxLink box) {
        // Stores the link and resolves the content to report: the audio, video or article itself,
        // or for an image the article named in its extra data. The loader then loads the enclosing
        // contents up to the root, with the view base as display target, and waitForBoxs checks
        // what it receives against this stored content.
        boxLinkWaitingToTrack = box;
        contentOfLinkWaitingForEnclosingFeedsToTrack = null;

        switch (boxLinkWaitingToTrack.getBoxContentType()) {
            case externalAudio:
                contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLinkWaitingToTrack.url);
                break;
            case externalVideo:
                contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLinkWaitingToTrack.url);
                break;
            case article:
                contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentArticle(box.url);
                break;
            case image: {
                JSONObject extraData = currentIssueFeed.getIssueDcsm().getContentImage(boxLinkWaitingToTrack.url).getExtraData();
                try {
                    String articleUrl = extraData.getString("articleUrl");
                    contentOfLinkWaitingForEnclosingFeedsToTrack = currentIssueFeed.getIssueDcsm().getContentArticle(articleUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Error: " + e.getMessage());
                }
                break;
            }
            default:
                break;
        }

        if (pdfViewBaseWithoutActivity != null) {
            getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, pdfViewBaseWithoutActivity);
        } else {
            getContentsOnTheWayToRootLoader().loadEnclosingContentsUpToRootForDisplayContent(contentOfLinkWaitingForEnclosingFeedsToTrack, (PDFViewBase) context);
        }
    }

    public void trackPageView() {
        // Portrait reports one page. Landscape reports a left and right pair except at index 0 or
        // the last page, which are reported alone.
        Integer currentPageIndex = getCurrentPage();

        if (getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {

            ContentPDF contentPDF = currentIssueFeed.contentPDFForPage(currentPageIndex);
            ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPDFView(contentPDF, currentIssueFeed);

        } else {

            ContentPDF leftPage = null;
            ContentPDF rightPage = null;

            if (currentPageIndex != 0 && currentPageIndex != currentIssueFeed.numberOfPDFPages() - 1) {

                leftPage = currentIssueFeed.contentPDFForPage(currentPageIndex);
                rightPage = currentIssueFeed.contentPDFForPage(currentPageIndex + 1);

            } else {
                leftPage = currentIssueFeed.contentPDFForPage(currentPageIndex);
                rightPage = null;
            }
            ReaderLibApplicationBase.getInstance().analyticsManager.trackPrintPDFViewInLandscape(leftPage, rightPage, currentIssueFeed);
        }
    }

    // Отправляем аналитику по ожидаемой ссылке, когда её контент загружен.
    public void waitForBoxs(IContent contentAsChildOf) {
        if (viewPager == null) {
            return;
        }

        // Rebuilds the page index from the pager (landscape item n gives 2n-1), then reports only
        // when the content passed in is the very object stored by trackEventLinkClick.
        int page = viewPager.getCurrentItem();

        if (getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE && page != 0) {
            page = page * 2 - 1;
        }

        if (contentAsChildOf == contentOfLinkWaitingForEnclosingFeedsToTrack) {
            if (currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().size() > page && page >= 0) {
                ContentPDF pdf = currentIssueFeed.getIssuePDFPagesArray_AvailableOnly().get(page);

                // Article and image reports clear the pending content so they are sent once. Video
                // and audio keep it, so a later identical notification reports them again.
                switch (boxLinkWaitingToTrack.getBoxContentType()) {
                    case externalVideo: {
                        ContentVideo video = currentIssueFeed.getIssueDcsm().getContentExternalVideo(boxLinkWaitingToTrack.url);
                        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(pdf, currentIssueFeed, "Video", video.contentPath(video.getTitle(), "Video"));
                        break;
                    }
                    case externalAudio: {
                        ContentAudio audioObjectToTrack = currentIssueFeed.getIssueDcsm().getContentExternalAudio(boxLinkWaitingToTrack.url);
                        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(pdf, currentIssueFeed, "Audio", audioObjectToTrack.contentPath(audioObjectToTrack.getTitle(), "Audio"));
                        break;
                    }
                    case article: {
                        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(pdf, currentIssueFeed, "Article", contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath());
                        contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                        break;
                    }
                    case image: {
                        // For an image, the pending content is the gallery's article, and the path
                        // becomes the article title plus "/" and the image name.
                        ContentArticle article = ((ContentArticle) (contentOfLinkWaitingForEnclosingFeedsToTrack));
                        String imageName = article.getGallery().imageNameForURL(boxLinkWaitingToTrack.url);
                        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventLinkClickOnPDFPage(pdf, currentIssueFeed, "Gallery", contentOfLinkWaitingForEnclosingFeedsToTrack.contentPath(contentOfLinkWaitingForEnclosingFeedsToTrack.getTitle() + "/" + imageName, "Gallery"));
                        contentOfLinkWaitingForEnclosingFeedsToTrack = null;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    // Делаем ячейки, те стандартная процедура адаптера.
    private class PageViewArticleListAdapter extends BaseAdapter {

        /**
         * Returns 0 while the list is disabled. Otherwise it returns the number of unique article
         * boxes on the visible pages, plus one header row when the header is enabled and there is
         * at least one article.
         */
        @Override
        public int getCount() {
            int result;
            if ((app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage())) {
                result = 0;
            } else {
                ArrayList<BoxLink> boxs = getUniqueBoxesForFrameNo(getNumberOfPage());
                result = boxs.size() > 0 ? boxs.size() : 0;

                if (VarsBase.showHeaderOfArticleListOnPPVC && result > 0) {
                    result++;
                }
            }

            return result;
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
         * Two view types keep the header and article cells in separate recycle pools, so an
         * article row is never handed the header view as convertView.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return VarsBase.showHeaderOfArticleListOnPPVC && position == 0 ? 0 : 1;
        }

        @SuppressWarnings("ResourceType")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if ((app.dynamicConfigFile == null || !app.dynamicConfigFile.isValid() || !app.dynamicConfigFile.getEnableListViewOnPrintPage())) {
                return null;
            }

            LayoutInflater inflater = ((ReaderActivityBase) context).getLayoutInflater();

            View cellView;

            // The header view is inflated once and reused. Article positions move down by one when
            // the header is shown, and a cached cell for the article is used before a recycled or
            // new one.
            if (position == 0 && VarsBase.showHeaderOfArticleListOnPPVC) {
                if (articleListHeaderView == null) {
                    articleListHeaderView = inflater.inflate(R.layout.pageviewarticlelistheader, parent, false);
                }
                cellView = articleListHeaderView;

            } else {
                if (VarsBase.showHeaderOfArticleListOnPPVC) {
                    position--;
                }
                ContentArticle article = articleForIndexPath(position);
                PageViewArticleListCell cachedCell = (PageViewArticleListCell) articleListItemsCache.get(article);
                if (cachedCell == null) {
                    cellView = createPageViewArticleListCellForArticle(article, (PageViewArticleListCell) convertView);
                } else {
                    cellView = cachedCell;
                }

            }
            return cellView;
        }
    }
}
