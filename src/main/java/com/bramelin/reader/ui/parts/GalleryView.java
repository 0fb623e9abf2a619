/*
 * Shows a gallery's images as a horizontal strip of pages, one image per page, on a black
 * background, reusing the paging, scrolling and tile loading of PageView. Init (or setGallery)
 * supplies the Gallery, and its elements without thumbs become the pages; page index, frame index
 * and element index are the same number throughout. Drawing is triggered only once both Init and
 * the first onLayout have run, whichever comes second. Each page change goes through
 * setCurrentPageIndex, which refreshes the caption bar, the prev and next buttons and the counter
 * wired in by SetBottomBar and SetTopBar, and records an analytics page view.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.reader.application.GalleryActivityBase;
import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.pageview.PageView;

import java.util.ArrayList;

public final class GalleryView extends PageView implements IDownloadedContentLoader, ImageTile.ImageTileOnLoadedListener {
    /**
     * Article the gallery belongs to, set by Init and sent along with each analytics page view.
     */
    public Content enclosingContent;
    /**
     * Source of all pages; most methods read it without a null check, so it must be set before
     * paging, counting or caption updates run.
     */
    public Gallery mGallery;
    private static final String TAG = "GalleryView";
    
    /**
     * Optional bottom bar, null until SetBottomBar; caption updates are skipped while it is null.
     */
    private GalleryCaptionView captionView;
    /**
     * Optional label looked up by SetTopBar(Toolbar); setCounter does nothing while it is null.
     */
    private TextView counter;

    /**
     * Flipped once by InitContent so its redraw happens a single time; the flag below and a
     * non-null gallery are the other two conditions it waits for.
     */
    private boolean isContentInited = false;
    private boolean isLayoutReady = false;
    
    private GalleryActivityBase galleryActivityBase;

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.BLACK);
    }

    private void InitContent() {
        // Init and onLayout can arrive in either order, so both call here and only the later one,
        // with the gallery present, passes this check.
        if (!this.isContentInited && this.isLayoutReady && this.mGallery != null) {
            this.isContentInited = true;
            // postInvalidate can be called from any thread and only queues a redraw.
            postInvalidate();
        }
    }

    public void Init(final ContentArticle article, final int articleIndex) {
        super.Init(context);
        
        this.enclosingContent = article;
        // A later setGallery call replaces this gallery without running InitContent again.
        this.mGallery = article.getGallery();
        
        InitContent();
    }
    
    @Override
    public void LoadIssueFeed(IContent content, int position) {
        // The seek bar range is set before the page index is applied, then View.scrollTo jumps
        // straight to the page without animating.
        seekBarSetMax();
        setCurrentPageIndex(position);
        
        // Each frame is one display width wide, so x is width times frame index; e.g. a 1080 px
        // wide display on frame 3 scrolls to x = 3240.
        this.scrollTo(this.getReaderLibApplication().GetAppCurrentDisplaySize().width * getCurrentFrameIndex(), 0);

        // Full-page mode preloads pages around the new position; otherwise the zoomed tiles for
        // the current frame are prepared, page and frame index being equal here.
        if (this.mode == OperatingMode.fullPage) {
            fullPagePreloadAround_LoadThread();
        } else {
            this.prepareImageTilesZoomedForFrame_LoadThread(pageIndexToFrame(position, currentOrientationIsPortrait), 0);
        }
    }

    public void SetActivity(GalleryActivityBase galleryActivityBase) {
        this.galleryActivityBase = galleryActivityBase;
    }
    
    public void SetBottomBar(GalleryCaptionView captionView) {
        this.captionView = captionView;
    }
    
    public void SetTopBar(final Toolbar toolbar) {
        // Every control is optional: a toolbar lacking an id leaves the matching field null and
        // its listener unset.
        this.counter = (TextView) toolbar.findViewById(R.id.gallery_counter);

        this.prev = (ImageButton) toolbar.findViewById(R.id.gallery_prev);
        if (this.prev != null) {
            this.prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveToPrevPage();
                    postInvalidate();
                }
            });
        }

        this.next = (ImageButton) toolbar.findViewById(R.id.gallery_next);
        if (this.next != null) {
            this.next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveToNextPage();
                    postInvalidate();
                }
            });
        }
    }

    @Override
    public void SetTopBar(ViewGroup topBar) {
        // This variant looks buttons up by these ids; the close button finishes the hosting
        // activity, so the view's context must be an Activity for the cast below.
        ImageButton closeButton = (ImageButton) topBar.findViewById(R.string.galleryTopBar_ButtonCloseId);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Context applicationContext = getContext();
                    ((Activity) applicationContext).finish();
                }
            });
        }

        prev = (ImageButton) topBar.findViewById(R.string.galleryTopBar_ButtonPrevId);
        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveToPrevPage();
                    // Unlike the Toolbar variant, a move here re-shows the reader's bars instead
                    // of queuing a redraw.
                    readerActivityBase.showBars();
                }
            });
        }

        next = (ImageButton) topBar.findViewById(R.string.galleryTopBar_ButtonNextId);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    moveToNextPage();
                    readerActivityBase.showBars();
                }
            });
        }
    }

    @Override
    /**
     * Pages in gallery are just frames in galleries - so we have no need to navigate (scroll)
     * vertically. Every page index is the same as frame index and vice versa
     */
    protected ContentImage availableItemForEnclosingContent(IContent enclosingContent, int pageIndex) {
        // The enclosing content argument is ignored; the gallery element at pageIndex supplies the
        // image.
        return this.contentImageWithIndex(pageIndex);
    }
    
    public ContentImage contentImageWithIndex(int index) {
        // Only the upper bound is checked: an index at or past the element count yields null, e.g.
        // index 5 in a five-element gallery.
        if (mGallery.getGalleryElementsWithoutThumbs().size() > index) {
            return mGallery.getGalleryElementsWithoutThumbs().get(index).getContentItem().getContentImage();
        } else {
            return null;
        }
    }
    
    /**
     * Pages in gallery are just frames in galleries - so we have no need to navigate (scroll)
     * vertically. Every page index is the same as frame index and vice versa
     */
    protected int frameIndexToPageIndex(int frameIndex, Boolean isPortrait) {
        return frameIndex;
    }

    
    /**
     * Gallery has no internal boxes
     */
    @Override
    protected ArrayList<BoxLink> getBoxesForTopPoint(float offsetX, float offsetY) {
        return null;
    }   

    @Override
    protected float getPageScale(ContentImage im) {
        return readerActivityBase.readerLibApplication.getPageScale(im, true);
    }
    
    /**
     * Pages in gallery are just frames in galleries - so we have no need to navigate (scroll)
     * vertically. Every page index is the same as frame index and vice versa
     */
    @Override
    protected int[] landscapeGetPagesForFrame(int frameIndex, int numberOfFreeFrames) {
        // Exactly one page per frame, whatever the number of free frames.
        return new int[] {frameIndex};
    }

    /**
     * Pages on gallery are not all horizontal - therefore we need to compute offset from
     * left when Scroll View is wide and page image is narrow
     */
    @Override
    protected int leftOffsetForPageNumberInLandscape(IContent enclosingContent, int thisPageIndex, int targetPageIndex, Size pageSize) {
        // Centres the image horizontally: a 1920 px wide page with a 1280 px wide image gives
        // (1920 - 1280) / 2 = 320; an image wider than the page gives a negative offset.
        Size sz = getFullPageSizeLandScape(availableItemForEnclosingContent(enclosingContent, thisPageIndex));
        Log.d(TAG, "page size: h" + sz.height + " w" + sz.width);
        return (pageSize.width - sz.width) / 2;
    }

    public void moveToNextPage() {
        // Does nothing on the last page; otherwise switches to full-page mode before scrolling,
        // and the next page number is passed as the frame since the two are equal.
        if (this.currentPageIndex < indexOfLastAvailablePage()) {
            int gotoPageNumber = this.currentPageIndex + 1;
            this.setMode(OperatingMode.fullPage);
            this.scrollToFrame(gotoPageNumber, 1200);
        }
    }
    
    public void moveToPrevPage() {
        
        // Mirror of moveToNextPage, stopping at page 0.
        if (this.currentPageIndex > 0) {
            int gotoPageNumber = this.currentPageIndex - 1;
            this.setMode(OperatingMode.fullPage);
            this.scrollToFrame(gotoPageNumber, 1200);
        }
    }
    
    /**
     * Pages in gallery are just frames in galleries - so we have no need to navigate (scroll)
     * vertically. Every page index is the same as frame index and vice versa
     */
    @Override
    protected int numberOfAvailablePages() {
        // Counts only elements without thumbs, the same list contentImageWithIndex and
        // setCurrentItemIndex index into.
        return mGallery.getGalleryElementsWithoutThumbs().size();
    }

    public void onContentLoaded(IContent content) {
        super.onContentLoaded(content);
    }

    public void onDownloadError(IContent enclosingContent, Exception exception) {
        super.onDownloadError(enclosingContent, exception);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are not positioned here; the call only records that layout has happened so
        // InitContent can proceed once a gallery is set.
        this.isLayoutReady = true;
        InitContent();
    }

    /**
     * Pages in gallery are just frames in galleries - so we have no need to navigate (scroll)
     * vertically. Every page index is the same as frame index and vice versa
     */
    protected int pageIndexToFrame(int page, boolean isPortrait) {
        return page;
    }

    public void setCounter() {
        if (counter != null) {
            // The counter is 1-based: on the first of five pages the last index is 4, so the text
            // reads 1 / 5.
            int n = this.indexOfLastAvailablePage() + 1;
            String text = (this.currentPageIndex + 1) + " / " + n;
            this.counter.setText(text);
        }
    }

    public void setCurrentItemIndex(int index) {
        // index must lie within the element list; it is passed to get without a bounds check.
        GalleryElement element = mGallery.getGalleryElementsWithoutThumbs().get(index);
        if (this.captionView != null) {
            final String name = element.getName();
            this.captionView.setName(name);
            final String caption = element.getCaption();
            this.captionView.setCaption(caption);
            // The caption bar shows only when name and caption are both non-null and non-empty;
            // INVISIBLE keeps its space in the layout.
            Boolean visible = name != null && caption != null && name.length() > 0 && caption.length() > 0;
            this.captionView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        
        if (this.next != null) {
            // Next is hidden on the last page and prev on the first, so a one-page gallery hides
            // both.
            if (index == this.indexOfLastAvailablePage()) {
                next.setVisibility(View.INVISIBLE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
        }
        
        if (this.prev != null) {
            if (index == 0) {
                prev.setVisibility(View.INVISIBLE);
            } else {
                prev.setVisibility(View.VISIBLE);
            }
         }
        
        setCounter();

        // Every call records a page view, including a repeat of the same index.
        ReaderLibApplicationBase.getInstance().analyticsManager.trackGalleryPageView(this.mGallery, index, this.enclosingContent);
    }

    public void setCurrentPageIndex(int pageIndex) {
        // setCounter, reached through setCurrentItemIndex, reads the currentPageIndex field rather
        // than this argument, so the counter shows whatever value the base call leaves there.
        super.setCurrentPageIndex(pageIndex);

        this.setCurrentItemIndex(pageIndex);
        CalcZoomedScale(null);
    }

    public void setGallery(Gallery gallery) {
        // Only stores the gallery; unlike Init it does not call InitContent.
        this.mGallery = gallery;
    }

    /**
     * Empty: reaching the end of free pages triggers nothing in the gallery.
     */
    public void userDidScrollToEndOfFreePages() {
    }

    protected boolean weHaveEnclosingContent() {
        // Tests the gallery rather than enclosingContent, since every page comes from the gallery.
        return this.mGallery != null; 
    }
    
    public static class CaptionView extends LinearLayout {
        public CaptionView(Context context) {
            super(context);
        }
    }
}
