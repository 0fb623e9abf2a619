/*
 * Shows the issues of a content feed as a horizontal row of cover images that the user drags,
 * flings and taps, and reports which cover is highlighted, selected or clicked. Init stores the
 * feed and listener, and once the view has also been laid out the feed is loaded with this view as
 * target; onContentLoaded then builds one ImageTile per issue in SetupItems. dispatchDraw loads
 * and unloads cover bitmaps on a background handler by their distance from the visible area, and
 * draws the covers that touch it. Drags scroll directly, drag end and fling animate a Scroller,
 * computeScroll applies it frame by frame, scrollTo reports the highlighted cover and a settled,
 * centred cover becomes the selection.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.pageview.ReaderGestureDetector;

import java.util.ArrayList;

/**
 * Acts as display target for the feed and for each cover tile, so load results for both arrive
 * through the callbacks below, possibly off the UI thread.
 */
public class IssueListView extends ViewGroup implements IDownloadedContentLoader, ImageTile.ImageTileOnLoadedListener, IOnLowMemoryHandler {
    static final String TAG = IssueListView.class.getSimpleName();
    
    private Context context;

    private Size coverTileSize = new Size();
    /**
     * Largest cover box, recomputed from the view size by setPageSize at the start of every
     * SetupItems.
     */
    private Size coverImageSize = new Size();

    private ContentFeed rootFeed;

    /**
     * Tiles in left-to-right order with rects in scrolled content coordinates; issues without a
     * content image get no tile, so a tile index equals the issue index only when every issue has
     * one.
     */
    private ArrayList<ImageTile>    issueCoverTiles                 = new ArrayList<>();
    
    /**
     * Committed selection, changed only when scrolling has stopped with a cover exactly centred.
     */
    private int                     currentSelectedIssueIndex       = 0;
    /**
     * Cover nearest the centre, updated on every scrollTo, so it changes continuously during drags
     * and animations.
     */
    private int                     currentClosestCoverToMiddle     = 0;
    
    private OnIssueListViewListener listener;
    private Paint                   paintAlpha;
    private Scroller                scroller;
    private GestureDetector         gestureDetector;
    
    private ReaderGestureDetector   readerGestureDetector;

    Bitmap shadowBitmap;

    /**
     * Set once loading of the current feed has been started; Init clears it so a new feed is
     * loaded.
     */
    private boolean isContentLoaded     = false;
    private boolean isLayoutReady       = false;
    private boolean isDragging          = false;
    /**
     * Tag value marking a tile whose bitmap is currently being loaded in the background.
     */
    private static final int LOADING_BITMAP_IN_BACKGROUND = 999;
    private boolean                 currentOrientationIsPortrait;
    /**
     * Thickness in pixels of the frame drawn around each visible cover.
     */
    private static final int        borderSize                      = 3;
    /**
     * Fraction of a cover's width used for the gap between covers.
     */
    private static final float      marginPercent                   = 0.06f;
    private static final int        minCoversGap                    = 14;

    /**
     * Does nothing; cover bitmaps are released by distance in dispatchDraw instead.
     */
    @Override
    public void onLowMemory() {

    }

    /**
     * Highlighted means nearest the centre while moving, selected means settled there, clicked
     * means tapped.
     */
    public interface OnIssueListViewListener {
        void onHighlitedItemChanged(int itemId, IContent item);

        void onSelectedItemChanged(int itemId, IContent item);

        void onSelectedItemClicked(int itemId, IContent item);
    }
    
    /**
     * Two detectors split touch handling: ReaderGestureDetector drives dragging, GestureDetector
     * handles taps and flings.
     */
    public IssueListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        currentOrientationIsPortrait = getCurrentOrientationIsPortrait();
        paintAlpha = new Paint();
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetectorListener());
        readerGestureDetector = new ReaderGestureDetector(new ReaderGestureDetectorListener());
    }

    /**
     * Init and onLayout both call this and whichever comes last starts the load, because
     * SetupItems needs the final width and height; the flag keeps it to one load per Init.
     */
    private void InitContent() {
        if (!isContentLoaded && rootFeed != null && isLayoutReady) {
            isContentLoaded = true;
            rootFeed.startLoadingWithDisplayTarget(this, false, 0);
        }
    }
    
    /**
     * Resizes a loaded bitmap to its tile rect when the widths differ, e.g. a 600 px wide bitmap
     * for a 420 px rect is scaled to 420 by the rect height; a failed scale or load leaves a white
     * bitmap so the cover still draws.
     */
    @Override
    public void ImageTileLoaded(ImageTile imageTile, boolean isSuccessful, Exception e) {
        if (isSuccessful) {
            synchronized (imageTile) {
                if (imageTile.getBitmap() != null && imageTile.getBitmap().getWidth() != imageTile.getRect().width()) {
                    try {
                        imageTile.setBitmap(Bitmap.createScaledBitmap(imageTile.getBitmap(), imageTile.getRect().width(), imageTile.getRect().height(), true));
                    } catch (OutOfMemoryError ex) {
                        imageTile.loadEmptyWhiteBitmap();
                    } catch (Exception ex) {
                        imageTile.loadEmptyWhiteBitmap();
                    }
                }
            }
            // postInvalidate rather than invalidate lets this callback run on a loader thread.
            this.postInvalidate();
        } else {
            imageTile.loadEmptyWhiteBitmap();
            ((ReaderActivityBase) context).onDownloadError(imageTile.getTile(), e);
        }
    }

    /**
     * Returns -1 when there are no tiles; the strict comparison keeps the lower index on ties.
     */
    private int calcClosestCoverIndexToMid() {
        int min = Integer.MAX_VALUE;
        int minId = -1;
        for (int i = 0; i < issueCoverTiles.size(); i++) {
            int distance = getDistanceToMidPositionForIssueAtIndex(i);
            if (Math.abs(distance) < Math.abs(min)) {
                min = distance;
                minId = i;
            }
        }
        return minId;
    }

    /**
     * Positive when the cover sits right of its centred position; for a 1080 px view and a 420 px
     * cover the centred left is scrollX + 330, so left 1000 at scrollX 0 gives 670. Out-of-range
     * indexes give 0.
     */
    private int getDistanceToMidPositionForIssueAtIndex(int issueIndex) {
        if (issueIndex < 0 || issueIndex >= issueCoverTiles.size()) return 0;

        int indexCoverDist = (getWidth() - issueCoverTiles.get(issueIndex).getRect().width()) / 2;
        return issueCoverTiles.get(issueIndex).getRect().left - getScrollX() - indexCoverDist;
    }

    /**
     * Returns 0 when either edge lies inside the viewport, edges included, else the pixel gap to
     * the nearer side. Covers are at most the view width minus 20 after SetupItems, so one cannot
     * span the viewport with both edges outside.
     */
    private int getDistanceToVisibleAreaForIssueCoverAtIndex(ImageTile cover) {
        final int visibleRectLeft = getScrollX();
        final int visibleRectRight = getScrollX() + getWidth();

        if ((cover.getRect().left >= visibleRectLeft && cover.getRect().left <= visibleRectRight)
                || (cover.getRect().right >= visibleRectLeft && cover.getRect().right <= visibleRectRight)) return 0;

        if (cover.getRect().right < visibleRectLeft) return visibleRectLeft - cover.getRect().right;
        return cover.getRect().left - visibleRectRight;
    }

    /**
     * Can be called before or after layout; InitContent starts the load once both have happened.
     * The shadow drawable is read through the API-specific getDrawable overload.
     */
    public void Init(ContentFeed rootFeed, int currentSelectedIssueIndex, OnIssueListViewListener listener, Size coverTileSize) {
        isContentLoaded = false;
        this.currentSelectedIssueIndex = currentSelectedIssueIndex;
        this.rootFeed = rootFeed;
        this.listener = listener;
        this.coverTileSize = coverTileSize;
        if (VarsBase.shadowEnabledInIssueListView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                shadowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.selected_issue_shadow, null)).getBitmap();
            } else {
                shadowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.selected_issue_shadow)).getBitmap();
            }
        }
        InitContent();
    }

    private ReaderLibApplicationBase getReaderLibApplication() {
        return ((ReaderActivityBase) context).readerLibApplication;
    }

    /**
     * Uses strict comparisons, so an edge lying exactly on the viewport border does not count as
     * visible.
     */
    private boolean isCoverIssueInVisibleArea(ImageTile cover) {
        final int visibleRectLeft = getScrollX();
        final int visibleRectRight = getScrollX() + getWidth();

        if ((cover.getRect().left > visibleRectLeft && cover.getRect().left < visibleRectRight)
                || (cover.getRect().right > visibleRectLeft && cover.getRect().right < visibleRectRight)) return true;

        return false;
    }

    /**
     * Walks backwards so removals do not shift the entries still to be visited; recycles each tile
     * before dropping it.
     */
    public void releaseResources() {
        synchronized (issueCoverTiles) {
            for (int i = issueCoverTiles.size() - 1; i >= 0; i--) {
                ImageTile sv = issueCoverTiles.get(i);
                sv.recycle();
                issueCoverTiles.remove(sv);
            }
        }
    }

    /**
     * Feed callbacks may arrive on a loader thread, so tile setup is posted to the UI thread;
     * contents other than the root feed are ignored.
     */
    @Override
    public void onContentLoaded(final IContent content) {
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (content == rootFeed) {
                    SetupItems(rootFeed.getAtomArrayWithPaidOnly());
                }
            }
        });
    }

    @Override
    public void onDownloadError(IContent content, Exception e) {
        ((ReaderActivityBase) context).onDownloadError(content, e);
        if (e != null) {
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Positions no children; covers are drawn directly in dispatchDraw, so layout only marks the
     * size as known.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        isLayoutReady = true;
        InitContent();
    }
    
    /**
     * Cover height starts at 80% of view height minus the shadow strip, width follows the
     * 0.7553192 aspect and is capped at 70% of view width. For 1000 x 600 without shadow: 800 x
     * 604, capped to width 420 and height 420 / 0.7553192 = 556.
     */
    private void setPageSize() {

        float coverSizeMultiplierHeight = this.getHeight() * 0.8f;

        coverSizeMultiplierHeight -= (VarsBase.shadowEnabledInIssueListView) ? this.getHeight() * VarsBase.percentHeightOfShadowToCover : 0;

        float coverSizeMultiplierWidth = coverSizeMultiplierHeight * 0.7553192f;

        // if max page width is greater than percent given by multipliers - set width to percent given by width multiplier
        // and calculate height using this width.
        if (coverSizeMultiplierWidth > this.getWidth() * 0.7f) {
            coverSizeMultiplierWidth = this.getWidth() * 0.7f;
            coverSizeMultiplierHeight = coverSizeMultiplierWidth / 0.7553192f;
        }

        this.coverImageSize.height = (int) (coverSizeMultiplierHeight);
        this.coverImageSize.width = (int) (coverSizeMultiplierWidth);

    }

    /**
     * Any orientation other than landscape, undefined included, counts as portrait.
     */
    private Boolean getCurrentOrientationIsPortrait() {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Rebuilds every tile from the issue list, laying covers out left to right and starting each
     * tile's content load.
     */
    public void SetupItems(ArrayList<IContent> issues) {

        setPageSize();
        issueCoverTiles.clear();
        int heightOfCenterLayout = this.getHeight();

        int coversGap = minCoversGap;
        if (issues.size() > 0) {
            ContentFeed firstIssueYContent = (ContentFeed) issues.get(0);
            float ratio = (float) firstIssueYContent.getImageHeight() / (float) firstIssueYContent.getImageWidth();
            // Gap derives from the first issue's aspect: height 556 and a 1200 x 900 image give
            // ratio 1.333, 556 / 1.333 * 0.06 = 25, plus 6 = 31 px.
            coversGap = (int) ((float) (coverImageSize.height) / ratio * marginPercent) + 6;
        }
        if (coversGap < minCoversGap) {
            coversGap = minCoversGap;
        }
        int startPos = coversGap;

        for (int i = 0; i < issues.size(); i++) {

            ContentFeed issue = (ContentFeed) issues.get(i);

            float ratio = (float) issue.getImageHeight() / (float) issue.getImageWidth();

            // / create ImageTile for cover

            ContentImage contentImage = issue.getContentImage();
            if (contentImage != null) {

                // The tile variant is chosen from the portrait display width, whatever the current
                // orientation.
                ContentImageTile headerImage = contentImage.getContentImageTileSize(new Size(ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().width, 0));

                Rect headerRect = new Rect();

                float maxCoverHeight = (float) this.coverImageSize.height;

                int coverHeight = (int) (maxCoverHeight);
                int coverWidth = (int) (coverHeight / ratio);

                float coverShrinking = 1.0f;
                // Scales an over-wide cover to leave 20 px: a 500 px cover in a 400 px view gets
                // factor 380 / 500 = 0.76 for both sides.
                if (coverWidth > this.getWidth()) {
                    coverShrinking = (float) (this.getWidth() - 20) / (float) coverWidth;
                }

                coverHeight = (int) (coverHeight * coverShrinking);
                coverWidth = (int) (coverWidth * coverShrinking);

                headerRect.left = startPos;
                // Centres each cover vertically in the view.
                headerRect.top = (heightOfCenterLayout - coverHeight) / 2;
                headerRect.right = headerRect.left + coverWidth;
                headerRect.bottom = headerRect.top + coverHeight;

                startPos = startPos + coverWidth + coversGap;

                ImageTile sv = new ImageTile(headerImage, headerRect, i, this, this);
                issueCoverTiles.add(sv);

                // Covers touching the viewport load their bitmap along with their content; the
                // rest are loaded lazily by dispatchDraw.
                sv.setLoadBitmapWithContent(getDistanceToVisibleAreaForIssueCoverAtIndex(sv) == 0);

                sv.getTile().startLoadingWithDisplayTarget(sv, false, 0);

            }

        }

        // Jumps without animation to the stored selection, then reports it; the catch covers tile
        // and issue lists of different lengths.
        if (issueCoverTiles.size() > currentSelectedIssueIndex) {
            snapToCoverAtIndex(currentSelectedIssueIndex, 0);
            // if listener is null the following operation may cause a NullPointer exception
            if (listener != null) {
                try {
                    listener.onHighlitedItemChanged(currentClosestCoverToMiddle, rootFeed.getAtomArrayWithPaidOnly().get(currentClosestCoverToMiddle));
                    listener.onSelectedItemChanged(currentSelectedIssueIndex, rootFeed.getAtomArrayWithPaidOnly().get(currentSelectedIssueIndex));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        this.postInvalidate();
    }

    /**
     * A negative duration asks the two-argument form to derive one from the distance.
     */
    private void snapToCoverAtIndex(int index) {
        snapToCoverAtIndex(index, -1);
    }

    /**
     * Derived duration is 3 ms per pixel with a 400 ms floor: 200 px takes 600 ms, 100 px takes
     * 400. A duration of 0 makes the next computeScroll jump straight to the target.
     */
    private void snapToCoverAtIndex(int index, int duration) {
        // Scroll so the cover at the given index is centred
        int distance = getDistanceToMidPositionForIssueAtIndex(index);
        if (duration < 0) {
            duration = Math.abs(distance * 3);
            if (duration < 400) duration = 400;
        }
        scroller.startScroll(getScrollX(), 0, distance, 0, duration);
    }

    /**
     * With no tiles the index is -1, whose distance is 0, so nothing moves.
     */
    private void snapToClosestCover() {
        snapToCoverAtIndex(calcClosestCoverIndexToMid());
    }

    /**
     * Runs each frame; the canvas is already shifted by the scroll offset, so tile rects in
     * content coordinates are drawn as they are.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        paintAlpha.setAlpha(255);

        for (int i = 0; i < issueCoverTiles.size(); i++) {
            final ImageTile item = issueCoverTiles.get(i);
            int distance = getDistanceToVisibleAreaForIssueCoverAtIndex(item);
            // Schedules a background load for a cover within one cover width of the viewport whose
            // content is loaded but bitmap is not; the tag stops the same cover being queued again
            // on later frames.
            if (item != null && item.tag != LOADING_BITMAP_IN_BACKGROUND //
                    && item.IsContentLoaded() && !item.IsBitmapLoaded() //
                    && distance < item.getRect().width()) {
                item.tag = LOADING_BITMAP_IN_BACKGROUND;
                ReaderLibApplicationBase.getInstance().preDownloadThreadHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (!item.IsBitmapLoaded()) {
                                item.loadBitmap();
                            }
                        } finally {
                            // Cleared in finally so a failed load can be queued again on a later
                            // frame.
                            item.tag = 0;
                        }
                    }
                });
            }
            // Unloads only beyond 1.5 cover widths, leaving a band between the load and unload
            // distances so a cover near the edge does not flip between them each frame.
            if (item != null && item.IsBitmapLoaded() && distance > item.getRect().width() * 1.5) {
                ReaderLibApplicationBase.getInstance().preDownloadThreadHandler.post(new Runnable() {
                    public void run() {
                        if (item.IsBitmapLoaded()) {
                            item.unloadBitmap();
                        }
                    }
                });
            }

            // draw border around selected cover
            if ((item != null) && (distance == 0) && item.IsBitmapLoaded()) {
                Paint p = new Paint();
                if (currentSelectedIssueIndex == i) {
                    p.setColor(getResources().getColor(R.color.selectIssueSwipe_SelectedCover));    
                } else {
                    p.setColor(getResources().getColor(R.color.selectIssueSwipe_UnselectedCover));
                }
                if (VarsBase.shadowEnabledInIssueListView) {
                    // Shadow sits under the cover, widened on each side by half of
                    // (percentWidthShadowToCover - 1) times the cover width, and is
                    // percentHeightOfShadowToCover of the cover height tall.
                    canvas.drawBitmap(shadowBitmap, null,
                            new Rect(
                                (item.getRect().left 
                                    - (int)(((VarsBase.percentWidthShadowToCover-1.0f) / 2.0f) * coverImageSize.width )),
                                item.getRect().bottom,
                                (item.getRect().right 
                                    + (int)(((VarsBase.percentWidthShadowToCover-1.0f) / 2.0f) * coverImageSize.width )),
                                (int)(item.getRect().bottom + item.getRect().height() * VarsBase.percentHeightOfShadowToCover)),
                            paintAlpha);
                }
                // These four strips form a frame borderSize thick just outside the cover rect.
                canvas.drawRect(item.getRect().left - borderSize, item.getRect().top - borderSize, item.getRect().left, item.getRect().bottom + borderSize, p);
                canvas.drawRect(item.getRect().left, item.getRect().top - borderSize, item.getRect().right + borderSize, item.getRect().top, p);
                canvas.drawRect(item.getRect().left, item.getRect().bottom, item.getRect().right + borderSize, item.getRect().bottom + borderSize, p);
                canvas.drawRect(item.getRect().right, item.getRect().top, item.getRect().right + borderSize, item.getRect().bottom + borderSize, p);
            }

            if ((item != null) && (distance == 0) && item.IsBitmapLoaded()) {
                Bitmap bitmap = item.getBitmap();
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, item.getRect(), paintAlpha);
                }
            }

        }


    }

    /**
     * While the Scroller runs, each call applies its position and invalidates, so the next draw
     * calls this again until the animation ends.
     */
    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            if (!isDragging) {
                // Scroller has finished moving; update the selected issue once a cover is centred
                int index = calcClosestCoverIndexToMid();
                // The size check keeps tile indexes usable as issue indexes; selection changes
                // only once a cover is exactly centred and it differs from the current one.
                if (issueCoverTiles.size() > 0 && rootFeed.getAtomArrayWithPaidOnly().size() == issueCoverTiles.size()) {
                    if (getDistanceToMidPositionForIssueAtIndex(index) == 0 && currentSelectedIssueIndex != index) {

                        // Change current issue
                        currentSelectedIssueIndex = index;
                        listener.onSelectedItemChanged(currentSelectedIssueIndex, rootFeed.getAtomArrayWithPaidOnly().get(currentSelectedIssueIndex));

                        final int visibleRectLeft = getScrollX();
                        final int visibleRectRight = getScrollX() + getWidth();

                        for (int i = 0; i < issueCoverTiles.size(); i++) {
                            final ImageTile item = issueCoverTiles.get(i);
                            if (((item.getRect().left <= visibleRectLeft || item.getRect().left >= visibleRectRight) && item.getRect().right > visibleRectLeft)) {
                                index = item.getRect().right;
                            }
                        }
                    }
                }
            }
        } else {
            // invalidate schedules the next frame so the animation keeps advancing.
            invalidate();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
    }

    /**
     * Every scroll, from drags and from the Scroller alike, recomputes the nearest cover and
     * reports a change of highlight, bounded by the issue list size.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        int index = calcClosestCoverIndexToMid();
        if (index > -1 && currentClosestCoverToMiddle != index && index < rootFeed.getAtomArrayWithPaidOnly().size()) {
            currentClosestCoverToMiddle = index;
            if (listener != null) {
                listener.onHighlitedItemChanged(currentClosestCoverToMiddle, rootFeed.getAtomArrayWithPaidOnly().get(currentClosestCoverToMiddle));
            }
        }
    }

    /**
     * Feeds every event to both detectors and consumes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        readerGestureDetector.onTouch(ev);
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    private class GestureDetectorListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Hit-tests the tile at the selected index after turning the tap's screen x into content x
         * by adding the Scroller's current x, then reports the highlighted index and item to
         * onSelectedItemClicked.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (currentSelectedIssueIndex < issueCoverTiles.size()) {
                ImageTile item = issueCoverTiles.get(currentSelectedIssueIndex);

                // get X position of click on content that's out of screen
                int scrollX = scroller.getCurrX();
                int xPos = scrollX + (int) e.getX();
                if (item.getRect().contains(xPos, (int) e.getY())) {
                    if (listener != null) {
                        try {
                            listener.onSelectedItemClicked(currentClosestCoverToMiddle, rootFeed.getAtomArrayWithPaidOnly().get(currentClosestCoverToMiddle));
                        } catch (IndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Negative velocity means the finger moved left, so the next cover is the target.
            int targetPageId = velocityX < 0 ? currentClosestCoverToMiddle + 1 : currentClosestCoverToMiddle - 1;
            float scrollDirection = Math.signum(getDistanceToMidPositionForIssueAtIndex(currentClosestCoverToMiddle));
            // Moves only when the fling's sign matches the current cover's offset from centre; a
            // leftward drag leaves that offset negative, matching a leftward fling. A centred
            // cover has sign 0 and never matches.
            boolean isFlingInTheSameDirection = scrollDirection == Math.signum(velocityX);
            // move to the neighbouring cover only when the fling continues the current offset
            if (isFlingInTheSameDirection && targetPageId >= 0 && targetPageId < issueCoverTiles.size()) {
                snapToCoverAtIndex(targetPageId);
            }
            return true;
        }

    }

    /**
     * Dragging sets the scroll position directly from the start position and the drag offset.
     */
    private class ReaderGestureDetectorListener implements ReaderGestureDetector.OnReaderGestureDetectorListener {

        private int scrollOnBegin;

        @Override
        public void onDrag(float dx, float dy) {
            // dx is applied against the position saved at drag start, so it is taken as the total
            // offset since the drag began.
            int scrollTo = scrollOnBegin + (int) (-dx);
            scrollTo(scrollTo, 0);
        }

        @Override
        public void onDragBegin(float x, float y) {
            // Aborting the animation lets the finger take over from a snap, and the flag keeps
            // computeScroll from committing a selection mid-drag.
            isDragging = true;
            scrollOnBegin = getScrollX();
            scroller.abortAnimation();
        }

        @Override
        public void onDragEnd(float x, float y) {
            isDragging = false;
            // Releasing the finger always animates the nearest cover to the centre.
            snapToClosestCover();
        }

        @Override
        public void onTouchEventHandled() {
            invalidate();
        }

        @Override
        public void onSingleTapConfirmed(float x, float y) {

        }

        @Override
        public void onTouchUp(float x, float y) {

        }

        @Override
        public void onZoomBegin() {
        }

        @Override
        public void onZoom(float x, float y, float newScaleFactor, float scaleFactor) {
        }

        @Override
        public void onZoomEnd(float x, float y) {
        }
    }
}
