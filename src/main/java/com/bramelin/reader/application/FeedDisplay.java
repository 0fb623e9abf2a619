/*
 * Shows a feed, issue or tag feed as an HTML list template in a WebView, and turns the template's
 * custom-scheme link requests into native navigation. displayContent stores the ContentFeed, sets
 * the back icon and title on the UI thread, and loads the feed's own template file or the bundled
 * default. When that page finishes, ArticleListWebViewClient injects an optional stylesheet and
 * calls the template's loadData with JSON for the entries, the feed, its template settings and,
 * for tag feeds, extra data. Taps in the page come back through shouldOverrideUrlLoading, which
 * dispatches on URL prefix to checkContent, image loading or drawer actions, while fling callbacks
 * set a flag that suppresses those requests.
 */
package com.bramelin.reader.application;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.CustomWebView;
import com.bramelin.reader.lib.helper.ListTemplateHelper;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentMyTagFeed;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDisplay extends ContentDisplay implements CustomWebView.OnFlingListener {

    /**
     * Each prefix is a scheme the list template uses to call back into native code.
     * shouldOverrideUrlLoading tests them with startsWith in order, and none of them is a prefix
     * of another.
     */
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST = "implerearticleslist:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_ARTICLE = "implerearticleslistarticle:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_FOLDER = "implerearticleslistfolder:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_IMAGE = "implerearticleslistimage:";
    private static final String REQUEST_PREFIX_BRAMELIN_TAG_HEADER = "impleretagheader:";
    private static final String REQUEST_PREFIX_BRAMELIN_MANAGE_MYTES = "impleremanagetags:";
    private static final String REQUEST_PREFIX_BRAMELIN_ARTICLES = "implereissuearticle:";
    /**
     * Used when the feed has no existing template file, and as the fallback page when the current
     * page fails to load.
     */
    private static final String DEFAULT_TEMPLATE_URL = "file:///android_asset/Templates/Default/index.html";
    /**
     * Set only by displayContent. The JSON builders, image loading and the link handler all read
     * it, so displayContent must run before the template page finishes.
     */
    private ContentFeed mContent;

    public FeedDisplay(ContentWebViewBase activity, ViewGroup root,
                       int pageIndex) {
        super(activity, root, pageIndex);
    }

    /**
     * Stores the tapped content in the application's shared selection fields by type, then has the
     * activity resolve and show the current page and syncs the drawer. Feeds, toc indexes and root
     * feeds clear the selected article. Articles leave the selected feed in place. Issues clear
     * both feed and article. Any other type finishes the activity, and the calls after the switch
     * still run.
     */
    private void checkContent(final Content co) {
        switch (co.getContentType()) {
            case feed:
            case tocIndex:
                readerLibApplication.currentSelectedArticle = null;
                readerLibApplication.currentSelectedFeed = co;
                break;
            case rootfeed:
                readerLibApplication.currentSelectedArticle = null;
                readerLibApplication.currentSelectedFeed = co;
                break;
            case article:
                readerLibApplication.currentSelectedArticle = (ContentArticle) co;
                break;
            case issue:
                readerLibApplication.currentSelectedIssue = (ContentFeed) co;
                readerLibApplication.currentSelectedFeed = null;
                readerLibApplication.currentSelectedArticle = null;
                break;
            default:
                activity.finish();
                break;
        }

        activity.findCurrentContent();

        activity.showCurrentPage();

        // init slider
        initSelectionInDrawer(co);
    }

    /**
     * Starts loading the image tiles that the template requests. The part of the argument before
     * '?' identifies the image, and the query carries width, height, cssClass, tile id and the
     * image type. For example, "img/a.jpg?width=300.7&height=200&id=t1" yields url "img/a.jpg", a
     * size from tileSizeWithClass(300, 200, cssClass) and tile id "t1".
     */
    private void fetchImage(String urlStr) {
        Uri uri = Uri.parse(urlStr);
        // Drops everything from the first '?' to the end. An argument that starts with '?' leaves
        // an empty url, so nothing is loaded.
        String url = urlStr.replaceAll("\\?.*$", "");
        if (url.length() > 0) {

            String widthStr = uri.getQueryParameter("width");
            String heightStr = uri.getQueryParameter("height");
            String cssClass = uri.getQueryParameter("cssClass");
            String tileId = uri.getQueryParameter("id");

            Size contentSize = null;
            ContentImage.imageType it = null;
            // The image type is the first enum constant, in declaration order, whose name appears
            // as a query key. The key's value is ignored, and the type stays null when no key
            // matches.
            for (ContentImage.imageType type : ContentImage.imageType.values()) {

                String res = uri.getQueryParameter(type.name());
                if (res != null) {
                    it = type;
                    break;
                }
            }

            // A size from the template needs both width and height. Their float values are
            // truncated by the int cast, so "300.7" gives 300, and a non-numeric value makes
            // parseFloat throw NumberFormatException.
            if (widthStr != null && heightStr != null) {
                contentSize = ListTemplateHelper.tileSizeWithClass((int) Float.parseFloat(widthStr), (int) Float.parseFloat(heightStr), cssClass);
            } else {
                contentSize = ListTemplateHelper.tileDefaultSize();
            }
            ContentImage img = mContent.getIssueDcsm().getContentImage(url, it);
            ContentImageTile tile = img.getContentImageTileSize(contentSize);
            tile.tileId = tileId;
            // Both the tile for the computed size and the opposite-orientation tile start loading
            // with this activity as target, and each carries the template's tile id.
            tile.startLoadingWithDisplayTarget(activity, false, 0);
            tile = img.getOppositeOrientationImageTile();
            tile.tileId = tileId;
            tile.startLoadingWithDisplayTarget(activity, false, 0);
        }
    }

    /**
     * Serialises the feed's mapRepresentation with Jackson and returns null when serialisation
     * fails. String.format later writes that null into the loadData call as the literal null.
     */
    private String getContentJSONString() {
        String stringBase = null;
        JsonFactory f = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(f);
        try {
            stringBase = mapper.writeValueAsString(mContent.mapRepresentation());
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return stringBase;
    }

    /**
     * Acts only when the navigation drawer is in use. It expands the slider layout if the activity
     * has one, and when the drawer lacks room for its groups it performs a click on the group that
     * contains the content, with a fixed second argument of 1.
     */
    private void initSelectionInDrawer(Content content) {
        if (VarsBase.useNavigationDrawer) {

            //open the relevant panel for the current selection
            View slidingLayout = activity.findViewById(R.id.slider_layout);
            if (slidingLayout != null) {
                SliderLayout sliderLayout = (SliderLayout) slidingLayout;
                sliderLayout.expandView();
            }
            if (activity.getNavigationDrawer().isNotEnoughSpaceForGroups()) {
                GroupItem index = Util.findIndexGroupForContent(content);
                Util.findPositionInGroupForContent(content);

                activity.getNavigationDrawer().groupItemPerformClick(index, 1);
            }
        }
    }

    /**
     * The argument must be a ContentFeed, or the cast throws ClassCastException. The UI work is
     * posted with runOnUiThread, while the analytics and thread-priority steps run on the calling
     * thread.
     */
    @Override
    protected void displayContent(final Content content) {

        mContent = (ContentFeed) content;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Issues get the plain back icon and every other feed type gets the up-style icon.
                if (mContent.getContentType() == ContentType.issue) {
                    ((ImageButton) mBack).setImageResource(R.drawable.back);
                } else {
                    ((ImageButton) mBack).setImageResource(R.drawable.backup);
                }
                mTitle.setText(FeedDisplay.this.mContent.getTitle());
            }
        });

        ReaderLibApplicationBase.getInstance().analyticsManager.trackPageViewWithContent(mContent);

        // Drops the shared download thread to the lowest priority while the list is shown.
        readerLibApplication.downloadThread.setPriority(Thread.MIN_PRIORITY);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    // Loads the feed's own template only when it is set and its file exists, and
                    // otherwise the bundled default. The data is injected later, in
                    // onPageFinished.
                    mWebView.loadUrl(mContent.contentListTemplate != null && mContent.contentListTemplate.doesTemplateFileExists() ? mContent.contentListTemplate.getTemplateUrl() : DEFAULT_TEMPLATE_URL);
                }
            }
        });
    }

    /**
     * Builds a JSON array from each entry's mapRepresentation, with interstitials excluded.
     * Positions in this array are the indexes that showArticleAtIndex sends back. The method
     * returns null if Jackson fails.
     */
    public String getEntriesJSONString() {
        List<IContent> copiedArray = mContent.getAtomArrayAllWithoutInterstitials();
        List<Object> atomsRepresentation = new ArrayList<Object>();
        for (IContent content : copiedArray) {
            atomsRepresentation.add(content.mapRepresentation());
        }

        String stringBase = null;
        JsonFactory f = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(f);
        try {
            stringBase = mapper.writeValueAsString(atomsRepresentation);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return stringBase;
    }

    public FrameLayout getRoot() {
        return root;
    }

    public ContentFeed getmContent() {
        return mContent;
    }

    /**
     * After the base setup, and on the UI thread, applies colours from the dynamic config only
     * when that config exists and is valid. It then installs this class's link handling and
     * enables JavaScript.
     */
    @Override
    protected void initWebView() {
        super.initWebView();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {

                    if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {

                        // The same colour is passed as both multiply and add to
                        // LightingColorFilter, so the indicator is tinted toward that colour.
                        if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("templateLoadingIndicator"))
                            ((ProgressBar) mProgressBar).getIndeterminateDrawable().setColorFilter((new LightingColorFilter(Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("templateLoadingIndicator")), Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("templateLoadingIndicator")))));
                        if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("templateBackground")) {
                            // Both the container and the WebView get the background colour, so no
                            // other colour shows around or behind the template.
                            mWebViewContainer.setBackgroundColor(Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("templateBackground")));
                            mWebView.setBackgroundColor(Color.parseColor(readerLibApplication.dynamicConfigFile.getColorsList().get("templateBackground")));
                        }
                    }
                    mWebView.setWebViewClient(new ArticleListWebViewClient());
                    mWebView.setWebChromeClient(new WebChromeClient());
                    // Registers this object so that CustomWebView reports fling start and stop
                    // through the two callbacks below.
                    mWebView.setOnFlingListener(FeedDisplay.this);
                    mSettings.setJavaScriptEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mSettings.setAllowFileAccessFromFileURLs(true);
                    }
                }
            }
        });
    }

    /**
     * Starts true, so link requests are handled until the first fling begins.
     */
    private Boolean isFlingStopped = true;

    @Override
    public void onFlingStarted() {
        Log.e(TAG, "Fling Started");
        // While this is false, shouldOverrideUrlLoading consumes every request without acting on
        // it.
        isFlingStopped = false;
    }

    @Override
    public void onFlingStopped() {
        Log.e(TAG, "Fling Stopped");
        isFlingStopped = true;
    }

    private class ArticleListWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Acts only for the page the view is showing, compared without regard to case, and
            // only once a feed is set. Finish events for other URLs are ignored.
            if (mContent != null && view.getUrl() != null && view.getUrl().equalsIgnoreCase(url)) {
                if (mContent.contentCssStyleSheet != null) {
                    String file = mContent.contentCssStyleSheet.getLocalFilePath();
                    if (file != null) {
                        Uri uri = Uri.fromFile(new File(file));
                        // The local stylesheet path is turned into a file URI and appended by the
                        // template before the data is loaded.
                        Util.runJavaScript(view, String.format("javascript:ZG.ListTemplate.appendCss('%s')", uri.toString()));
                    }
                }
                String entriesStringBase = getEntriesJSONString();
                String contentStringBase = getContentJSONString();
                String templateJSON = mContent.getTemplateJSONString();
                String jsonAddedInfo = null;
                // Tag feeds also send an object holding the latest issue data parsed as a JSON
                // object, plus the id of the last opened article. That id is the issue id and
                // article id concatenated, so issue "12" and article "7" give "127", or "" when no
                // article was opened. If parsing fails, the extra argument stays null.
                if (mContent instanceof ContentMyTagFeed) {
                    String last_read_article_id = "";
                    if (readerLibApplication.lastOpenArticle != null) {
                        last_read_article_id = readerLibApplication.lastOpenArticle.getIssueId() + readerLibApplication.lastOpenArticle.getID();
                    }

                    String latestIssueTilesJSON = ((ContentMyTagFeed) mContent).getLatestIssue();
                    try {
                        JSONObject latestIssueTilesJSONArray = new JSONObject(latestIssueTilesJSON);
                        JSONObject additionalDataJSON = new JSONObject();
                        additionalDataJSON.put("latestIssueData", latestIssueTilesJSONArray);
                        additionalDataJSON.put("navigateToArticleId", last_read_article_id);
                        jsonAddedInfo = additionalDataJSON.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Error: " + e.getMessage());
                    }
                }

                templateJSON = templateJSON == null ? "null" : templateJSON;
                // All four values are inserted unquoted as JavaScript literals, and a null value
                // becomes null in the script. 'android' tells the template which platform it runs
                // on.
                Util.runJavaScript(view, String.format("javascript:ZG.ListTemplate.loadData(%s, %s, %s, 'android',%s)", entriesStringBase, contentStringBase, templateJSON, jsonAddedInfo));
                activity.showCurrentPage();
                showWebView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // When the current page fails, the bundled default template loads instead, and its own
            // onPageFinished then injects the data. Errors for other URLs get the default
            // handling.
            if (view.getUrl() != null && view.getUrl().equalsIgnoreCase(failingUrl)) {
                view.loadUrl(DEFAULT_TEMPLATE_URL);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        /**
         * Returning true consumes the request so the WebView does not navigate. During a fling
         * every URL is consumed, including ordinary links.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // Ignore link requests while the list is still flinging
            if (!isFlingStopped){
				return true;
			}
            
            // Custom schemes are handled only while the inherited loading field is null. Otherwise
            // the request falls through to the default handling.
            if (url != null && loading == null) {
                if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST)) {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    // The URI host names the action and the query carries its argument. For
                    // showArticleAtIndex the query must be a bare integer, such as "3", which
                    // indexes the entry list that getEntriesJSONString sent; a non-numeric query
                    // makes parseInt throw.
                    if ("showArticleAtIndex".equalsIgnoreCase(host)) {
                        String indexString = uri.getQuery();
                        int index = Integer.parseInt(indexString);
                        if (mContent.getAtomArray_AvailableOnly().size() > 0) {
                            List<IContent> array = mContent.getAtomArrayAllWithoutInterstitials();
                            Content co = (Content) array.get(index);
                            checkContent(co);
                        }

                    } else if ("enableScroll".equalsIgnoreCase(host)) {
                        String enableScrollStr = uri.getQuery();
                        // Only a query that reads "true" in any case enables the vertical
                        // scrollbar. A missing or other query disables it.
                        boolean enable = enableScrollStr != null && Boolean.parseBoolean(enableScrollStr);
                        view.setVerticalScrollBarEnabled(enable);
                    }
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_ARTICLE)) {

                    // The article id is the whole remainder after the prefix, with no parsing.
                    String articleId = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_ARTICLE.length());
                    Content co = mContent.getIssueDcsm().getContentArticle(articleId);
                    checkContent(co);
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_FOLDER)) {

                    String folderId = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_FOLDER.length());
                    Content content = mContent.getIssueDcsm().getContentFeed(folderId);
                    // With the drawer in use, records a click holder for the folder's group and
                    // position, marked to open different content. When no group is found, the
                    // previous click holder is kept.
                    if (VarsBase.useNavigationDrawer) {
                        GroupItem group = Util.findIndexGroupForContent(content);
                        int position = Util.findPositionInGroupForContent(content);
                        if (group != null) {
                            readerLibApplication.clickHolder = activity.getClickHolderInstance(position, 0L, group.getGroupId(), 0, 0);
                            readerLibApplication.clickHolder.setOpenOperation(content, ClickHolder.OPEN_DIFFERENT_CONTENT);
                        }
                    }
                    checkContent(content);
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_IMAGE)) {

                    String imageUrl = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES_LIST_IMAGE.length());
                    fetchImage(imageUrl);
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_TAG_HEADER)) {
                    String itemId = url.substring(REQUEST_PREFIX_BRAMELIN_TAG_HEADER.length());
                    Content content = mContent.getIssueDcsm().getContentTagFeedById(itemId);

                    if (VarsBase.useNavigationDrawer) {
                        GroupItem group = Util.findIndexGroupForContent(content);
                        int position = Util.findPositionInGroupForContent(content);
                        if (group != null) {
                            readerLibApplication.clickHolder = activity.getClickHolderInstance(position, 0L, group.getGroupId(), 0, 0);
                            readerLibApplication.clickHolder.setOpenOperation(content, ClickHolder.OPEN_DIFFERENT_CONTENT);
                        }
                    }
                    // An issue found through a tag header opens through the drawer with the
                    // current click holder, followed by a drawer sync. Any other content goes
                    // through checkContent.
                    if (content.getContentType().equals(ContentType.issue)) {
                        activity.getNavigationDrawer().openSelectedIssue((ContentFeed) content, readerLibApplication.clickHolder);
                        initSelectionInDrawer(content);
                    } else {
                        checkContent(content);
                    }
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_MANAGE_MYTES)) {
                    // The manage-tags view gets its group id from the current click holder, or
                    // else from the tags group among the application's items, or else an empty
                    // string.
                    String groupItemId = "";
                    if (readerLibApplication.clickHolder != null) {
                        groupItemId = readerLibApplication.clickHolder.getGroupId();
                    } else {
                        GroupItem groupItem = Util.getTagsGroupFromGroups(readerLibApplication.items);
                        if (groupItem != null) {
                            groupItemId = groupItem.getGroupId();
                        }
                    }
                    activity.getNavigationDrawer().openManageTags(groupItemId);
                    return true;
                } else if (url.startsWith(REQUEST_PREFIX_BRAMELIN_ARTICLES)) {

                    // The id after the issue-article prefix is looked up with the same tag-feed
                    // lookup as the tag header. It gets the same click-holder handling as folders,
                    // then goes through checkContent.
                    String itemId = url.substring(REQUEST_PREFIX_BRAMELIN_ARTICLES.length());
                    Content content = mContent.getIssueDcsm().getContentTagFeedById(itemId);

                    if (VarsBase.useNavigationDrawer) {
                        GroupItem group = Util.findIndexGroupForContent(content);
                        int position = Util.findPositionInGroupForContent(content);
                        if (group != null) {
                            readerLibApplication.clickHolder = activity.getClickHolderInstance(position, 0L, group.getGroupId(), 0, 0);
                            readerLibApplication.clickHolder.setOpenOperation(content, ClickHolder.OPEN_DIFFERENT_CONTENT);
                        }
                    }
                    checkContent(content);
                    return true;
                }
            }
            // URLs that match no prefix get the default WebViewClient behaviour.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
