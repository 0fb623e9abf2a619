/*
 * An ImageView that shows one ContentImageTile once its content has downloaded, optionally adding
 * a free-issue overlay and hiding a progress bar. The caller assigns contentImageTile and, if
 * wanted, bmpMemoryCache, progressBar, freeOverlay and articleList; onContentLoaded then starts an
 * asynchronous decode and applies the bitmap on the UI thread. The attribute constructor also
 * records layout_width and layout_height in pixels when they are given as fixed dimensions.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ImageViewTile extends ImageView implements IDownloadedContentLoader {
    private static final String TAG = "ImageViewTile";

    /**
     * Handed to loadBitmapAsync on each load; may stay null.
     */
    public LruCache<ContentImageTile, Bitmap> bmpMemoryCache = null;
    public ContentImageTile contentImageTile;
    public ListView articleList;
    public ProgressBar progressBar;
    public ImageView freeOverlay;

    /**
     * Read from Util only by the attribute constructor; the single-argument constructor leaves it
     * false.
     */
    Boolean isFreeIssueBadgesShown = false;
    /**
     * Stays 0 unless the XML size is a dimension value.
     */
    private int layoutWidthPixels = 0;
    private int layoutHeightPixels = 0;
    Resources resources;
    DisplayMetrics displayMetrics;

    public ImageViewTile(Context context) {
        super(context);
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.resources = context.getResources();
    }

    public ImageViewTile(Context context, AttributeSet attr) {
        super(context, attr);

        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.resources = context.getResources();
        this.isFreeIssueBadgesShown = Util.isFreeIssueBadgesShown();

        try {
            // Positions in this array matter: index 2 is layout_width and index 3 is
            // layout_height.
            TypedArray a = context.obtainStyledAttributes(attr, new int[] {
                    android.R.attr.id, android.R.attr.background,
                    android.R.attr.layout_width, android.R.attr.layout_height }

            );
            final TypedValue specifiedLayoutWidth = a.peekValue(2);
            final TypedValue specifiedLayoutHeight = a.peekValue(3);
            String layoutWidthValue = a.getString(2);
            String layoutHeightValue = a.getString(3);

            // Only explicit dimensions such as 120dp are converted to pixels; any other value type
            // leaves the size at 0.
            if (specifiedLayoutWidth.type == TypedValue.TYPE_DIMENSION) {
                this.layoutWidthPixels = a.getDimensionPixelSize(2,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (specifiedLayoutHeight.type == TypedValue.TYPE_DIMENSION) {

                this.layoutHeightPixels = a.getDimensionPixelSize(3,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

            }

            a.recycle();
        } catch (final Exception e) {
            // Any failure while reading attributes is only logged, keeping whatever sizes were set
            // so far.
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    public int getLayoutHeightPixels() {
        return this.layoutHeightPixels;
    }

    public int getLayoutWidthPixels() {
        return this.layoutWidthPixels;
    }

    @Override
    public void onContentLoaded(final IContent content) {
        // Notifications for a tile other than the one currently assigned are ignored.
        if (content == this.contentImageTile) {
            ((ContentImageTile) content).getSizeQueue();
            contentImageTile.loadBitmapAsync(new ContentImageTile.BitmapLoader() {
                @Override
                public void bitmapLoaded(final Bitmap bmp) {
                    // A null bitmap is dropped, so the progress bar stays visible.
                    if (bmp != null)
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checked on the UI thread because contentImageTile may have
                                // been reassigned while the decode ran.
                                if (content == ImageViewTile.this.contentImageTile) {
                                    setImageBitmap(bmp);
                                    if (freeOverlay != null
                                            && isFreeIssueBadgesShown) {
                                        // The overlay resource is decoded and scaled to the tile
                                        // bitmap's exact size on every load, e.g. a 300x400 tile
                                        // gives a 300x400 overlay.
                                        Bitmap fo = BitmapFactory.decodeResource(resources, R.drawable.freeoverlay);
                                        freeOverlay.setImageBitmap(Bitmap.createScaledBitmap(fo, bmp.getWidth(), bmp.getHeight(), false));
                                        freeOverlay.setVisibility(View.VISIBLE);
                                        freeOverlay.invalidate();
                                    }
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    invalidate();
                                    if (articleList != null) {
                                        articleList.invalidate();
                                    }

                                } else {
                                    // content is no longer displayed - recycle
                                    // bitmap!!
                                    bmp.recycle();
                                }
                            }
                        });
                }
            }, bmpMemoryCache);
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception exception) {
        // Download errors are only logged; image and progress bar are left as they are.
        if (null != exception) {
            Log.d(TAG, "" + exception.getMessage());
        }
    }
}
