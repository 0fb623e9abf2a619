/*
 * Shows one page of loaded content in a web view inside a horizontally paged parent. The
 * constructor inflates the page layout, wires the back and page-view buttons and creates the web
 * view. attach places the page at page * width in the parent, and release destroys the web view
 * and detaches the page. loadContent starts a download with this object as the target, and
 * onContentLoaded either hands the result to displayContent or, when no web view exists yet, parks
 * it until initWebView creates one. Web view creation, attachment and release each run on the
 * activity's UI thread.
 */
package com.bramelin.reader.application;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bramelin.reader.lib.helper.CustomWebView;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticleWithTemplate;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;

public class ContentDisplay implements IDownloadedContentLoader {

	static final String TAG = "ContentDisplay";
    protected WebSettings mSettings;
    protected FrameLayout mWebViewContainer;
    protected CustomWebView mWebView;
    protected View mProgressBar;
    protected TextView mTitle;
    protected View mBack;
    protected View mPageView;

    protected FrameLayout root;
    protected ViewGroup parent;

    /**
     * Content requested by loadContent that has not yet been delivered or failed; null when idle,
     * which isLoading reports.
     */
    protected Content loading;
    protected int width;
    protected int height;
    protected boolean isAttached = false;
    /**
     * Index of this page in the parent; attach and rotate set the left margin to page * width.
     */
    protected int page = 0;

    protected ReaderLibApplicationBase readerLibApplication;

    protected ContentWebViewBase activity;

    public String anchor;

    /**
     * Hook that renders delivered content; this base version does nothing, so subclasses supply
     * the rendering.
     */
    protected void displayContent(final Content displayed){
    }

    /**
     * Counterpart of showWebView: it hides the web view, if one exists, and shows the progress
     * bar.
     */
    protected void hideWebView(){
        if(mWebView!=null)
            mWebView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public ContentDisplay(final ContentWebViewBase activity, ViewGroup parent, int layout) {
        this.activity = activity;

        readerLibApplication = activity.readerLibApplication;

        this.parent = parent;
        // Inflated with no parent, so no layout params are applied here; attach supplies them when
        // it adds the root.
        root = (FrameLayout)activity.getLayoutInflater().inflate(layout, null, false);

        mWebViewContainer = (FrameLayout)root.findViewById(R.id.web_view_container);
        mProgressBar = root.findViewById(R.id.progress_bar);

        mTitle = (TextView)root.findViewById(R.id.tv_title);

        mBack = root.findViewById(R.id.btn_back);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.upPressed(false);
            }
        });

        mPageView = root.findViewById(R.id.btn_page_view);

        // Text-only issues hide the page-view button; with no selected issue the button keeps its
        // layout state and gets no listener.
        if(readerLibApplication.currentSelectedIssue != null) {
            if (readerLibApplication.currentSelectedIssue.getIssueType() == ContentFeed.IssueType.textOnly)
                mPageView.setVisibility(View.INVISIBLE);
            else
                mPageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.goToPageView();
                    }
                });
        }

        // A call creates a new web view only when none exists, so attach after release rebuilds
        // the one release removed.
        initWebView();
    }

    /**
     * Marks the page attached at once, though the root is added later on the UI thread; for page 2
     * on a 1080-pixel-wide screen, the root is 1080 wide with a 2160-pixel left margin.
     */
    public void attach(int page, DisplayMetrics dm) {

        this.isAttached = true;

        initWebView();

        width = dm.widthPixels;
        height = dm.heightPixels;

        this.page = page;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                fl.setMargins(ContentDisplay.this.page * width, 0, 0, 0);
                parent.addView(root, fl);
            }
        });
    }

    protected void initWebView() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The early return keeps a single web view: the constructor and attach both call
                // here, and only the first call after construction or release builds one.
                if (mWebView != null)
                    return;

                mWebView = new CustomWebView(activity);
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.getSettings().setUseWideViewPort(true);

                mWebView.setOnTouchListener(activity);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setLongClickable(false);
                mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return true; // consumes long click event
                    }
                });
                mSettings = mWebView.getSettings();

                mWebViewContainer.addView(mWebView);

                // Content that finished loading before the web view existed is displayed now, and
                // the slot is cleared so it shows only once.
                if (contentWaitingForWebView != null) {
                    displayContent(contentWaitingForWebView);
                    contentWaitingForWebView = null;
                }
            }
        });
    }

    public boolean isAttached() {
        return this.isAttached;
    }

    public boolean isLoading() {
        return this.loading != null;
    }

    protected void loadContent(Content c) {
        this.loading = c;

        // The font size is set on the content before loading starts.
        this.loading.FontSize(readerLibApplication.webViewFontSize);
        this.loading.startLoadingWithDisplayTarget(this, false, 0);
    }

    public void loadUrl(String url){
        mWebView.loadUrl(url);
    }

    @Override
    public void onContentLoaded(IContent download) {
        // Deliveries for anything other than the current request are ignored, for example an older
        // download arriving after a newer loadContent call.
        if(download == loading) {
            if (mWebView == null)
                contentWaitingForWebView = loading;
            else
                displayContent(loading);

            this.loading = null;
        }
    }

    /**
     * Holds content delivered while mWebView was null; initWebView displays it and clears it.
     */
    private Content contentWaitingForWebView;

    @Override
    public void onDownloadError(IContent download, Exception e) {
        if(e != null){
            Log.d(TAG, "Error: " + e.getMessage());
        }
        // Only an exact ContentArticleWithTemplate class match, not a subclass, is treated as
        // loaded despite the error; any other failed current request just clears loading.
        if(download.getClass() == ContentArticleWithTemplate.class)
            onContentLoaded(download);
        else if(download == loading)
            this.loading = null;
    }

    public void onPause() {
        mProgressBar.setVisibility(View.GONE);
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null)
            mWebView.onResume();
    }

    public void release() {

        // The progress bar shows at once; the web view teardown and detaching are posted to the UI
        // thread, so isAttached stays true until that runs.
        mProgressBar.setVisibility(View.VISIBLE);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewContainer.removeView(mWebView);
                if (mWebView != null)
                    mWebView.destroy();
                mWebView = null;
                mTitle.setText("");
                parent.removeView(root);
                isAttached = false;
            }
        });
    }

    /**
     * The base version scrolls nothing and returns false; showPage below does the same.
     */
    public boolean scrollBy(int i){
        return false;
    }

    /**
     * Recomputes width and margin as attach does, but applies them to the root directly on the
     * calling thread.
     */
    public void rotate(DisplayMetrics dm) {
        width = dm.widthPixels;
        height = dm.heightPixels;

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        fl.setMargins(page * width, 0, 0, 0);
        root.setLayoutParams(fl);
    }

    public boolean showPage(int i) {
        return false;
    }

    protected void showWebView() {
        if(mWebView!=null)
            mWebView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }
}
