/*
 * Shows an article's gallery full screen in a GalleryView with an optional top bar and caption
 * bar. onCreate takes the article from the intent, by ARTICLE_URL within the selected issue, or
 * else from the current selection. It also reads an optional starting item URL and whether the
 * article is already loaded. initializeData either binds at once or starts loading with this
 * activity as target, and onContentLoaded binds when that article arrives. Back and item selection
 * each start another activity and finish this one.
 */
package com.bramelin.reader.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.Gallery;
import com.bramelin.reader.lib.model.GalleryElement;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.ui.parts.GalleryCaptionView;
import com.bramelin.reader.ui.parts.GalleryView;

import java.util.ArrayList;

public class GalleryActivityBase extends ReaderActivityBase implements IDownloadedContentLoader {
    public static final String DEFAULT_ITEM_URL = "DEFAULT_ITEM_URL";
    public static final String ARTICLE_URL = "ARTICLE_URL";
    public static final String ARTICLE_LOADED = "ARTICLE_LOADED";
    /**
     * The article whose gallery is shown. It is set in onCreate and compared by reference in
     * onContentLoaded.
     */
    protected ContentArticle currentArticle;
    private GalleryView galleryView;
    private String urlItemToInit;
    /**
     * Set from the ARTICLE_LOADED extra or by onContentLoaded, and decides whether initializeData
     * binds immediately.
     */
    public Boolean isArticleLoaded = false;

    /**
     * Finishes the activity when there is no article or gallery. Otherwise the start index is the
     * first element, thumbs excluded, whose lowercased URL starts with the lowercased
     * urlItemToInit. For example, "IMG/a" matches "img/a.jpg", and when nothing matches the index
     * stays 0.
     */
    private void bindData() {
        if (currentArticle == null || currentArticle.getGallery() == null) {
            finish();
        } else {
            int defaultIndex = 0;
            Gallery gallery_ = currentArticle.getGallery();
            if (urlItemToInit != null) {
                Log.i("onContentLoaded:", urlItemToInit.toLowerCase());
            }
            if (urlItemToInit != null && gallery_ != null) {
                ArrayList<GalleryElement> elements = gallery_.getGalleryElementsWithoutThumbs();
                for (int i = 0; i < elements.size(); i++) {
                    GalleryElement galleryElement = elements.get(i);
                    String nextUrl = galleryElement.getContentItem().getUrl().toLowerCase();
                    Log.i("onContentLoaded:", nextUrl.toLowerCase());
                    if (nextUrl.startsWith(urlItemToInit.toLowerCase())) {
                        defaultIndex = i;
                        break;
                    }
                }
            }

            // Init runs before the zoom scale is computed and the feed is loaded, all at the same
            // start index.
            galleryView.Init(currentArticle, defaultIndex);
            galleryView.CalcZoomedScale(null);
            galleryView.LoadIssueFeed(currentArticle, defaultIndex);
            // Without the navigation drawer, the legacy top bar is made visible and the bars are
            // shown.
            if (!VarsBase.useNavigationDrawer && topBar != null) {
                topBar.setVisibility(View.VISIBLE);
                showBars(true);
            }
        }
    }

    private void init() {
        // These views are looked up with ids declared as string resources.
        galleryView = ((com.bramelin.reader.ui.parts.GalleryView) findViewById(R.string.galleryViewId));
        galleryView.readerActivityBase = this;

        topBar = (ViewGroup) findViewById(R.string.galleryTopBarId);
        bottomBar = (GalleryCaptionView) findViewById(R.string.galleryCaptionViewId);
        galleryView.SetActivity(this);
        if (VarsBase.useNavigationDrawer) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // With the drawer in use, the toolbar serves as the gallery's top bar, and the legacy
            // top bar is used otherwise.
            if (toolbar != null) galleryView.SetTopBar(toolbar);
        } else if (topBar != null) {
            galleryView.SetTopBar(topBar);
        }

        if (bottomBar != null) {
            galleryView.SetBottomBar((GalleryCaptionView) bottomBar);
        }

        AttachAudioPlayer();
    }

    @Override
    protected void backUp() {
        super.backUp();
        this.startActivity(new Intent(getApplicationContext(), readerLibApplication.getArticleWebViewClass()));
        finish();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.gallery;
    }

    @Override
    protected void initializeData() {
        if (isArticleLoaded) {
            bindData();
        } else {
            // The article loads asynchronously, and bindData then runs from onContentLoaded.
            currentArticle.startLoadingWithDisplayTarget(this, false, 0);
        }
    }

    @Override
    public void onBackPressed() {
        this.backUp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentLoaded(IContent co) {
        // Loads of any other content are ignored.
        if (co == currentArticle) {
            isArticleLoaded = true;
            bindData();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        readerLibApplication.isGallery = true;
        setContentView(this.getLayoutResId());
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(DEFAULT_ITEM_URL)) {
            urlItemToInit = getIntent().getExtras().getString(DEFAULT_ITEM_URL);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARTICLE_URL)) {
            // This lookup needs currentSelectedIssue to be set whenever the intent carries
            // ARTICLE_URL.
            currentArticle = readerLibApplication.currentSelectedIssue.getIssueDcsm().getContentArticle(getIntent().getExtras().getString(ARTICLE_URL));
        } else {
            currentArticle = readerLibApplication.currentSelectedArticle;
        }
        
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARTICLE_LOADED)) {
            isArticleLoaded = true;
        }

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownloadError(IContent co, Exception e) {
        super.onDownloadError(co, e);
        if (e != null) {
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Clears the selected feed and article, then opens the article list activity and closes the
     * gallery.
     */
    @Override
    public void selectItem(Content co) {
        super.selectItem(co);
        readerLibApplication.currentSelectedFeed = null;
        readerLibApplication.currentSelectedArticle = null;
        this.startActivity(new Intent(this.getBaseContext(), readerLibApplication.getArticleListClass()));
        finish();
    }

    @Override
    public void showBars(boolean show) {
        // Reads the element at the current page, thumbs excluded. An empty caption uses the
        // two-argument showBars with true, and any other caption uses the one-argument form.
        GalleryElement element = currentArticle.getGallery().getGalleryElementsWithoutThumbs().get(galleryView.getCurrentPageIndex());
        if (!element.getCaption().equalsIgnoreCase("")) {
            super.showBars(show);
        } else {
            super.showBars(show, true);
        }
    }

}
