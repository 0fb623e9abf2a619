package com.bramelin.reader.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.pdf.PDFHelper;
import com.bramelin.reader.ui.parts.IOnLowMemoryHandler;
import com.bramelin.reader.ui.parts.ImageTile;

import java.util.ArrayList;
import java.util.List;

/**
 * Zoomable image of one pager item of the PDF screens: a single page, or in landscape a spread of two pages.
 * It shows the rendered bitmap fitted to the view, zooms with pinch and double tap, pans while zoomed and hands
 * taps on page boxes to the PDFHelper.
 */
public class PDFView extends ImageView implements ImageTile.ImageTileOnLoadedListener, IOnLowMemoryHandler {

    public static final String TAG = "PDFView";

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private PDFHelper pdfHelper;
    private ProgressBar progressBar;
    private final List<PDFViewListener> listeners = new ArrayList<>();
    /**
     * Page index of the (left) page shown.
     */
    private int currentPage;
    /**
     * Maps bitmap pixels to the view; listeners keep this instance and read it on every draw.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix iconMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float fitScale = 1f;
    private float zoom = 1f;
    private boolean autoPlayPending;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PDFView(Context context) {
        super(context);
        init(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                stopVideos();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                stopVideos();
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                for (PDFViewListener listener : listeners) {
                    listener.onScroll(e1, e2, distanceX, distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                for (PDFViewListener listener : listeners) {
                    listener.onFling(e1, e2, velocityX, velocityY);
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (pdfHelper == null) {
                    return false;
                }
                int[] page = new int[1];
                BoxLink box = findBox(e.getX(), e.getY(), true, page);
                if (box != null) {
                    toContentCoordinates(box);
                    pdfHelper.runningBoxEvent(box, page[0]);
                } else if (pdfHelper.isBarsShow()) {
                    pdfHelper.delayHideBars();
                } else {
                    pdfHelper.showAndHideBars();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                BoxLink box = pdfHelper == null ? null : findBox(e.getX(), e.getY(), false, new int[1]);
                if (box != null) {
                    pdfHelper.runDoubleTapEvent(e.getX(), e.getY(), box);
                } else {
                    stopVideos();
                    zoomTo(zoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setPdfHelper(PDFHelper pdfHelper) {
        this.pdfHelper = pdfHelper;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void registerListener(PDFViewListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Shows a rendered page bitmap fitted to the view and tells the listeners.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap == null) {
            return;
        }
        resetMatrix();
        for (PDFViewListener listener : listeners) {
            listener.onFinishRender(matrix, bitmap.getWidth(), bitmap.getHeight());
            listener.hideProgressBar();
        }
        if (autoPlayPending) {
            runAutoPlayBoxs();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
        if (autoPlayPending) {
            runAutoPlayBoxs();
        }
    }

    /**
     * Starts the autoplay boxes of the shown pages once each. Waits for the bitmap when it is not there yet.
     */
    public void runAutoPlayBoxs() {
        Drawable d = getDrawable();
        if (pdfHelper == null || d == null || getWidth() == 0) {
            autoPlayPending = true;
            return;
        }
        autoPlayPending = false;
        int pages = isSpread() ? 2 : 1;
        for (int i = 0; i < pages; i++) {
            float[] span = pageSpan(i, pages);
            ArrayList<BoxLink> boxes = pdfHelper.getBoxForAutoPlay(currentPage + i, span[0], pages == 2,
                    d.getIntrinsicHeight() * fitScale, (span[1] - span[0]) * fitScale * pages, matrix);
            if (boxes != null) {
                for (BoxLink box : boxes) {
                    box.setAutoplayExecuted(true);
                    toContentCoordinates(box);
                    pdfHelper.runningBoxEvent(box, currentPage + i);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed or pinching the page keeps the gesture; the pager would swipe otherwise.
        if (zoom > 1f || event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (pdfHelper == null || d == null) {
            return;
        }
        int pages = isSpread() ? 2 : 1;
        float[] values = new float[9];
        matrix.getValues(values);
        for (int i = 0; i < pages; i++) {
            float[] span = pageSpan(i, pages);
            pdfHelper.drawBoxs(canvas, paint, iconMatrix, currentPage + i, matrix, zoom, (span[1] - span[0]) * fitScale,
                    d.getIntrinsicHeight() * fitScale, span[0] * values[Matrix.MSCALE_X]);
        }
    }

    /**
     * The PDFHelper's thumbnail tiles report here: a loaded thumbnail is drawn by the thumbnail bar.
     */
    @Override
    public void ImageTileLoaded(ImageTile imageTile, boolean isOK, Exception e) {
        if (isOK) {
            pdfHelper.getPageViewThumbnailBar().postInvalidate();
        } else if (e != null) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "Low memory");
        pdfHelper.unloadThumbBitmaps();
    }

    /**
     * Box under a point on one of the shown pages; page[0] gets that page's index.
     */
    private BoxLink findBox(float x, float y, boolean isSingleTap, int[] page) {
        Drawable d = getDrawable();
        int pages = isSpread() ? 2 : 1;
        for (int i = 0; d != null && i < pages; i++) {
            float[] span = pageSpan(i, pages);
            BoxLink box = pdfHelper.getBoxForPosition(x, y, zoom, (span[1] - span[0]) * fitScale, d.getIntrinsicHeight() * fitScale,
                    span[0], currentPage + i, matrix, pages == 1, isSingleTap);
            if (box != null) {
                page[0] = currentPage + i;
                return box;
            }
        }
        return null;
    }

    /**
     * A spread shows two pages: landscape, and neither the first nor the last page.
     */
    private boolean isSpread() {
        ReaderLibApplicationBase app = ReaderLibApplicationBase.getInstance();
        return pdfHelper.getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE && currentPage > 0
                && app.currentSelectedIssue != null && currentPage < app.currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().size() - 1;
    }

    /**
     * Left and right edge, in bitmap pixels, of page i of the shown pages. In a spread each page has half the
     * bitmap; a page narrower than its half is drawn against the middle (as PDFWorker renders it).
     */
    private float[] pageSpan(int i, int pages) {
        float width = getDrawable().getIntrinsicWidth();
        if (pages == 1) {
            return new float[]{0, width};
        }
        float half = width / 2;
        float height = getDrawable().getIntrinsicHeight();
        float diff = 0;
        ContentPDF pdf = ReaderLibApplicationBase.getInstance().currentSelectedIssue.getIssuePDFPagesArray_AvailableOnly().get(currentPage);
        if (pdf.getImageWidth() > 0 && pdf.getImageHeight() > 0 && height / half <= (float) pdf.getImageHeight() / pdf.getImageWidth()) {
            diff = half - height / pdf.getImageHeight() * pdf.getImageWidth();
        }
        return i == 0 ? new float[]{diff, half} : new float[]{half, width - diff};
    }

    /**
     * Box rectangles are found in view coordinates; players are laid over the activity's content view, where
     * the page stands: at the pager's place (autoplay starts as the pager begins to scroll to the page).
     */
    private void toContentCoordinates(BoxLink box) {
        RectF rect = box.getDeviceRect();
        if (rect != null) {
            int[] view = new int[2];
            int[] content = new int[2];
            pdfHelper.getViewPager().getLocationInWindow(view);
            View root = getRootView().findViewById(android.R.id.content);
            if (root != null) {
                root.getLocationInWindow(content);
            }
            rect = new RectF(rect);
            rect.offset(view[0] - content[0], view[1] - content[1]);
            box.setDeviceRect(rect);
        }
    }

    private void stopVideos() {
        if (pdfHelper != null && pdfHelper.sharedVideoPlayers != null && !pdfHelper.sharedVideoPlayers.isEmpty()) {
            pdfHelper.moveVideoPosition(0, 0);
        }
    }

    /**
     * Zoom factor on top of the fitted size, kept between 1 and MAX_ZOOM, around the focus point.
     */
    private void zoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        float factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        for (PDFViewListener listener : listeners) {
            listener.onScale(scaleDetector);
        }
        if (pdfHelper != null && pdfHelper.getViewPager() != null) {
            pdfHelper.getViewPager().setSwipeable(zoom <= 1f);
        }
    }

    private void resetMatrix() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        if (zoom > 1f && pdfHelper != null && pdfHelper.getViewPager() != null) {
            pdfHelper.getViewPager().setSwipeable(true);
        }
        zoom = 1f;
        matrix.setScale(fitScale, fitScale);
        applyMatrix();
    }

    /**
     * Keeps the image on screen: centred while smaller than the view, edge to edge otherwise.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(clamp(rect.left, rect.right, getWidth()), clamp(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
        invalidate();
    }

    private static float clamp(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
