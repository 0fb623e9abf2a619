/*
 * Holds one tile of a page image and its bitmap, tracking it from downloaded content to decoded
 * bitmap to recycled. onContentLoaded marks the content ready and, unless loadBitmapWithContent is
 * off, decodes at once; otherwise getBitmap decodes lazily. Each decode outcome is reported to the
 * ImageTileOnLoadedListener when one is set, and an out-of-memory decode also notifies the
 * IOnLowMemoryHandler. recycle is terminal: afterwards loadBitmap and onContentLoaded no longer
 * decode. loadBitmap, recycle and unloadBitmap all synchronize on the tile object.
 */
package com.bramelin.reader.ui.parts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ImageTile implements IDownloadedContentLoader {

    public interface ImageTileOnLoadedListener {
        public abstract void ImageTileLoaded(final ImageTile imageTile,
                final boolean isOK, final Exception e);
    }

    static final String TAG = "ImageTile";
    public int tag = 0;
    /**
     * Public and never set true in this class; the constructor, loadBitmap and recycle clear it.
     */
    public boolean isLoading;
    private Bitmap bitmap;
    private boolean isForPaidOnlyPage;
    private Rect rect;
    private ContentImageTile tile;
    private int pageNo;
    /**
     * Set only when a decode produced a bitmap; setBitmap leaves it untouched.
     */
    private boolean isBitmapLoaded = false;
    private boolean isContentLoaded = false;
    /**
     * Once true it stays true and blocks both loadBitmap and onContentLoaded.
     */
    protected boolean isRecycled = false;
    private ImageTileOnLoadedListener onLoadedListener;
    /**
     * Defaults to decoding as soon as the content arrives.
     */
    private boolean loadBitmapWithContent = true;
    private IOnLowMemoryHandler onLowMemoryHandler;

    public ImageTile(final ContentImageTile tile, final Rect rect,
            final int pageNo, ImageTileOnLoadedListener onLoadedListener,
            IOnLowMemoryHandler onLowMemoryHandler) {
        isLoading = false;
        setPageNo(pageNo);
        setTile(tile);
        setRect(rect);
        SetOnLoadedListener(onLoadedListener);
        this.onLowMemoryHandler = onLowMemoryHandler;
    }

    public boolean IsBitmapLoaded() {
        return this.isBitmapLoaded;
    }

    public boolean IsContentLoaded() {
        return this.isContentLoaded;
    }

    public void SetOnLoadedListener(
            ImageTileOnLoadedListener onLoadedListener) {
        this.onLoadedListener = onLoadedListener;
    }

    public Bitmap getBitmap() {
        // Decodes on first access; the result is still null if the content is not loaded yet, the
        // tile is recycled or the decode failed.
        if (bitmap == null) {
            loadBitmap();
        }
        return bitmap;
    }

    public int getPageNo() {
        return pageNo;
    }

    public Rect getRect() {
        return rect;
    }

    public ContentImageTile getTile() {
        return tile;
    }

    public boolean isForPaidOnlyPage() {
        return isForPaidOnlyPage;
    }

    public boolean isLoadBitmapWithContent() {
        return loadBitmapWithContent;
    }

    public void loadBitmap() {
        synchronized (this) {
            // Decodes only when content is present, the tile is live and no bitmap is held, so
            // repeated calls never decode twice.
            if (isContentLoaded && !isRecycled && bitmap == null) {

                // An OutOfMemoryError already reports failure to the listener; this flag keeps the
                // null-bitmap branch below from reporting it a second time.
                boolean failureReported = false;
                try {
                    bitmap = getTile().getBitmap();
                } catch (OutOfMemoryError e) {
                    Log.d("MEMORY_USAGE",
                            "OutOfMemoryError:" + e.getMessage());
                    if (onLoadedListener != null) {
                        onLoadedListener.ImageTileLoaded(this, false,
                                new Exception(e));
                        failureReported = true;
                    }
                    // The low-memory handler is told after the listener has heard of the failure.
                    if (onLowMemoryHandler != null) {
                        onLowMemoryHandler.onLowMemory();
                    }
                }

                if (bitmap != null) {
                    isBitmapLoaded = true;
                    isLoading = false;
                    if (onLoadedListener != null) {
                        onLoadedListener.ImageTileLoaded(this, true, null);
                    }
                } else {
                    isBitmapLoaded = false;
                    isLoading = false;
                    // A null result without an OutOfMemoryError is reported as a decode problem.
                    if (onLoadedListener != null && !failureReported) {
                        onLoadedListener.ImageTileLoaded(this, false,
                                new Exception("decode problem"));
                    }
                    Log.e(
                            TAG,
                            "loadBitmap ERR - bitmap is null!!");
                }
            } else {
                // Skipped loads are only logged; the listener hears nothing.
                Log.e(
                        TAG,
                        String.format(
                                "LoadBitmap isContentLoaded:%b, isRecycled:%b, bitmap==null:%b",
                                isContentLoaded, isRecycled, bitmap == null));
            }

        }
    }

    /**
     * Substitutes a 1x1 white bitmap without setting isBitmapLoaded; a failure is only logged and
     * leaves the bitmap unchanged.
     */
    public void loadEmptyWhiteBitmap() {
        try {
            final Bitmap bitmap = Bitmap.createBitmap(1, 1,
                    Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bitmap);
            c.drawColor(Color.WHITE);
            setBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            Log.d(TAG,
                    "Error: " + e.getMessage());
        } catch (Exception e) {
            Log.d(TAG,
                    "Error: " + e.getMessage());
        }

    }

    @Override
    public void onContentLoaded(IContent content) {
        // Notifications for any other content, or arriving after recycle, are only logged.
        if (this.getTile() == content && !isRecycled) {
            isContentLoaded = true;
            if (isLoadBitmapWithContent()) {
                loadBitmap();
            }
        } else {
            if (this.getTile() != content) {
                Log.e(TAG,
                        "ERRROR!!!!!!!!!!! getTile() != content");
            }
            if (isRecycled) {
                Log.e(TAG,
                        "ERRROR!!!!!!!!!!! isRecycled!!!!!!");
            }
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception exception) {
        // Failures go to the listener even after recycle; the log line needs a non-null exception.
        if (this.onLoadedListener != null) {
            this.onLoadedListener.ImageTileLoaded(this, false, exception);
        }
        if (null != exception) {
            Log.d(TAG,
                    "Error: " + exception.getMessage());
        }
    }

    public void recycle() {
        synchronized (this) {
            // Runs under the same lock as loadBitmap, so a decode cannot interleave with
            // recycling; the tile must be non-null here.
            ContentImageTile tile = getTile();
            tile.cancelNotification(this);

            isRecycled = true;
            isContentLoaded = false;
            isLoading = false;
            unloadBitmap();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setForPaidOnlyPage(boolean isForPaidOnlyPage) {
        this.isForPaidOnlyPage = isForPaidOnlyPage;
    }

    public void setLoadBitmapWithContent(boolean loadBitmapWithContent) {
        this.loadBitmapWithContent = loadBitmapWithContent;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public void setTile(ContentImageTile tile) {
        this.tile = tile;
    }

    public void unloadBitmap() {
        synchronized (this) {
            isBitmapLoaded = false;
            // The shared bitmap counter is decremented only when a bitmap was actually held.
            if (bitmap != null) {
                // Bitmap.recycle frees the pixels, so a bitmap obtained earlier from getBitmap
                // must not be drawn afterwards.
                bitmap.recycle();
                bitmap = null;

                --ReaderLibApplicationBase.bmpCounter;
                ReaderLibApplicationBase.LogMemory();
            }
        }
    }

}
