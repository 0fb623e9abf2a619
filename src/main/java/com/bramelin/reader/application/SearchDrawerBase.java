/*
 * Runs a keyword search against a remote service from a drawer panel, shows paged results with
 * cover thumbnails in a ListView, and opens the chosen result in the reader. Submitting a query
 * resets all paging state and calls requestSearch; the JSON handler feeds each response to parse,
 * which appends results, starts thumbnail loads and publishes results, issue names and a
 * SearchClickHolder to the shared application object. onScroll requests further pages near the
 * list end, and imageLoaded pushes finished bitmaps into visible rows. The constructor restores a
 * prior search from the application object, and the setters must supply the views before any
 * search, scroll or click arrives.
 */
package com.bramelin.reader.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.drawer.SliderLayout;
import com.bramelin.reader.lib.helper.EllipsizingTextView;
import com.bramelin.reader.lib.helper.HttpClient;
import com.bramelin.reader.lib.helper.ImageThreadLoader;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentArticle;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImagePage;
import com.bramelin.reader.lib.model.ContentPDF;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.SearchClickHolder;
import com.bramelin.reader.lib.model.SearchResult;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class providing search drawer widget logic
 * To use in NavigationDrawer
 */
public class SearchDrawerBase
        implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        ImageThreadLoader.ImageLoadedListener, SearchView.OnCloseListener {
    final static String TAG = SearchDrawerBase.class.getSimpleName();

    /**
     * Used for system services, resources and dialogs, and cast to Activity or ReaderActivityBase
     * when opening content or showing dialogs, so it must be such an activity.
     */
    private Context context;

    private ViewGroup resultPanel;
    private SliderLayout sliderLayout;
    private ProgressBar searchProgressBar;

    private SearchView searchView;
    private ImageView closeBtn;
    private TextView tvFound;
    private ListView lvFound;
    private FrameLayout progressBar;
    private SearchResultsAdapter adapter;

    /**
     * When a prior search is restored this list is shared by reference with
     * readerLibApplication.searchResults, so adding or clearing here changes the application's
     * copy too.
     */
    private ArrayList<SearchResult> searchResults = new ArrayList<>();

    /**
     * Row total seen when the last page arrived; onScroll compares against it to detect that a new
     * page has been appended.
     */
    private int previousTotal = 0;
    /**
     * True while a page request is outstanding; it blocks a second request until the row total
     * grows past previousTotal.
     */
    private boolean loading = true;

    private ImageThreadLoader loader;
    /**
     * Soft references let the system reclaim thumbnails under memory pressure; setImage treats a
     * cleared reference as a miss and reloads.
     */
    private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();

    private JsonHttpResponseHandler handler;

    /**
     * Maps issue id to issue name from the response "issues" array, used to label each row.
     */
    private HashMap<String, String> issueList = new HashMap<>();
    private String keyword;
    /**
     * Total hit count reported by the server; paging stops once searchResults holds this many
     * items.
     */
    private int count;
    /**
     * Zero-based count of pages already received; requestSearch sends currentPage + 1 as the page
     * number.
     */
    private int currentPage;
    private ReaderLibApplicationBase readerLibApplication;

    public SearchDrawerBase(Context context, ReaderLibApplicationBase readerLibApplication) {
        this.context = context;
        this.readerLibApplication = readerLibApplication;
        adapter = new SearchResultsAdapter();
        // Must run before refreshImages below, because it also creates the image loader that
        // refreshImages uses.
        initJsonHandler();
        // Restores a prior search only when both the results and the saved click holder exist;
        // clearText nulls both, so a cleared search starts empty.
        if (readerLibApplication.searchResults != null && readerLibApplication.clickHolderSearch != null) {
            keyword = readerLibApplication.clickHolderSearch.getKeyword();
            count = readerLibApplication.clickHolderSearch.getCount();
            currentPage = readerLibApplication.clickHolderSearch.getCurrentSearchPage();
            searchResults = readerLibApplication.searchResults;
            issueList = readerLibApplication.searchIssueList;
            refreshImages();
        }
    }

    public void addFooterView() {
        // Guards against adding the same progress footer twice, since onQueryTextSubmit calls this
        // for every new query.
        if (lvFound.getFooterViewsCount() == 0) {
            lvFound.addFooterView(progressBar);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private void initJsonHandler() {
        handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                try {
                    // parse appends to searchResults, so the adapter is notified afterwards to
                    // show the new rows; any exception thrown here is only logged.
                    parse(jsonResponse);
                    adapter.notifyDataSetChanged();
                } catch (final Exception e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with the network present is shown as a server error with the footer
                // removed; without network the application's internet dialog is shown instead.
                if (readerLibApplication.isNetworkAvailable()) {
                    lvFound.removeFooterView(progressBar);

                    if (tvFound != null) {
                        tvFound.setText(R.string.search_msg_server_error);
                    }

                    AlertDialog alert = new AlertDialog.Builder(context).setCancelable(true).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).setNegativeButton("Exit search", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        } // TODO Properly handle this
                    }).setMessage(R.string.search_msg_server_error).show();

                } else {
                    readerLibApplication.showInternetDialog((Activity) context);
                }
            }
        };
        // Thumbnail edge in pixels scales 72 by xdpi relative to the 160 baseline density; for
        // example xdpi 320 gives round(2 × 72) = 144.
        int size = Math.round((context.getResources().getDisplayMetrics().xdpi / 160) * 72);
        loader = new ImageThreadLoader(size);
    }

    public void clearText() {
        if (tvFound != null) {
            tvFound.setVisibility(View.GONE);
        }
        if (lvFound != null) {
            lvFound.setVisibility(View.INVISIBLE);
            // Clearing the checked item and removing the footer leave the hidden list with no
            // selection and no pending-load indicator.
            lvFound.setItemChecked(ListView.INVALID_POSITION, true);
            lvFound.removeFooterView(progressBar);
        }
        // Wiping the application's stored search state keeps a later constructor from restoring
        // this search.
        readerLibApplication.searchText = "";
        readerLibApplication.clickHolderSearch = null;
        readerLibApplication.searchResults = null;
        readerLibApplication.searchIssueList = null;
        searchResults.clear();
        issueList.clear();
        searchView.setSelected(false);
        // With count at zero, onScroll's condition searchResults.size() < count stays false, so no
        // further page is requested.
        count = 0;
    }

    public SearchResultsAdapter getAdapter() {
        return adapter;
    }

    public ImageView getCloseBtn() {
        return closeBtn;
    }

    @Override
    public void imageLoaded(int position, String coverImageID, Bitmap imageBitmap) {
        cache.put(coverImageID, new SoftReference<Bitmap>(imageBitmap));
        if (lvFound != null) {
            // Converts the adapter position to a child index of the visible rows; for example
            // position 7 with first visible position 5 gives child 2, and rows outside the visible
            // range are skipped.
            int i = position - lvFound.getFirstVisiblePosition();
            if (i < 0 || position > lvFound.getLastVisiblePosition())
                return;
            SearchResultViewHolder holder = (SearchResultViewHolder) lvFound.getChildAt(i).getTag();
            if (holder == null)
                return;
            holder.image.setImageBitmap(imageBitmap);
        }
    }

    @Override
    public boolean onClose() {
        // Returning true tells SearchView the close was handled here, so this method resets the
        // results and collapses the view itself.
        clearText();
        searchView.onActionViewCollapsed();
        return true;
    }

    /**
     * Called when click on any listView item
     *
     * @param adapterView listView in which the click was detected
     * @param view        view itself that was clicked
     * @param i           index of listview item
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Ignores clicks beyond the results, such as a click on the progress footer row.
        if (i < 0 || i >= searchResults.size()) {
            return;
        }
        SearchResult item = searchResults.get(i);
        // Results without an issue id or article id cannot be opened and are ignored.
        if (TextUtils.isEmpty(item.issueId) || TextUtils.isEmpty(item.articleId)) {
            return;
        }
        boolean printPage = false;
        // A result counts as a print page only when its article id equals the fixed id string and
        // its print page id differs from it; otherwise it opens as a text article.
        if (item.articleId.equals("00000000-0000-0000-0000-000000000000") &&
                !item.printPageId.equals("00000000-0000-0000-0000-000000000000")) {
            printPage = true;
        }


        // Finds the issue among the feed's paid-inclusive items whose id contains the result's
        // issue id; the first match that the user may access is opened and ends the loop.
        for (IContent content : readerLibApplication.rootFeed.getAtomArrayWithPaidOnly()) {
            if (content.getID().contains(item.issueId)) {
                View itemTemp = adapterView.getChildAt(0);
                int topScroll = 0;
                if (itemTemp != null) {
                    // Offset of the first visible row relative to the list padding, saved with the
                    // first visible position so the list scroll can be restored on reopening.
                    topScroll = itemTemp.getTop() - adapterView.getPaddingTop();
                }
                readerLibApplication.searchItemPosition = i;
                SearchClickHolder newClickHolder = new SearchClickHolder(
                        i, count, keyword,
                        adapterView.getFirstVisiblePosition(), topScroll, currentPage);

                GroupItem grp = Util.findIndexGroupForContent(content);
                // Items that belong to no navigation group are skipped and the search continues
                // with the next matching item.
                if (grp == null) {
                    continue;
                }
                int positionGroupInList = Util.findPositionInGroupForContent(content);
                ClickHolder clickHolder = ((ReaderActivityBase) context).getClickHolderInstance(positionGroupInList, 0L, grp.getGroupId(), 0, 0);
                if (printPage) {
                    // On Lollipop and newer, when the PDF control is enabled, the print page opens
                    // as PDF content; otherwise it opens as an image page.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && VarsBase.usePDFControlIfCan) {
                        //Universal PDF reader
                        ContentPDF pdfContentObject = new ContentPDF(new DownloadedContentSetManager(readerLibApplication, null), "");
                        pdfContentObject.setID(item.printPageId);
                        if (clickHolder != null) {
                            clickHolder.setOpenOperation((ContentFeed) content, pdfContentObject, ClickHolder.OPEN_SEARCH_PRINT_PAGE_CONTENT);
                            readerLibApplication.clickHolder = clickHolder;
                            readerLibApplication.currentSelectedIssue = (ContentFeed) content;
                            // Clearing the current article keeps the reader from showing a
                            // previously opened article together with this print page.
                            readerLibApplication.currentSelectedArticle = null;
                        }
                    } else {
                        // Print images
                        ContentImagePage newPage = new ContentImagePage(new DownloadedContentSetManager(readerLibApplication, null), "");
                        newPage.setID(item.printPageId);
                        if (clickHolder != null) {
                            clickHolder.setOpenOperation((ContentFeed) content, newPage, ClickHolder.OPEN_SEARCH_PRINT_PAGE_IMAGE_CONTENT);
                            readerLibApplication.clickHolder = clickHolder;
                            readerLibApplication.currentSelectedIssue = (ContentFeed) content;
                            readerLibApplication.currentSelectedArticle = null;
                        }
                    }
                } else {
                    //Text article
                    ContentArticle articleContentObject = new ContentArticle(
                            new DownloadedContentSetManager(readerLibApplication, null),
                            VarsBase.getArticleURL() + item.articleId);
                    if (clickHolder != null) {
                        clickHolder.setOpenOperation((ContentFeed) content, articleContentObject, ClickHolder.OPEN_SEARCH_CONTENT);
                        readerLibApplication.clickHolder = clickHolder;
                        readerLibApplication.currentSelectedArticle = articleContentObject;
                        readerLibApplication.currentSelectedIssue = (ContentFeed) content;
                    }
                }
                // Save click holder parameter for use on reopening searchControl
                readerLibApplication.clickHolderSearch = newClickHolder;

                // Collapse Sliding layout
                if (VarsBase.useNavigationDrawer) {
                    ViewGroup layout = (ViewGroup) ((ReaderActivityBase) context).findViewById(R.id.slider_layout);
                    if (layout != null) {
                        SliderLayout slider = (SliderLayout) layout;
                        slider.expandView();
                    }
                }

                // Smooth collapse left menu on small screens
                if (VarsBase.useNavigationDrawer &&
                        ((ReaderActivityBase) context).getNavigationDrawer().isNotEnoughSpaceForGroups())
                    ((ReaderActivityBase) context).getNavigationDrawer().groupItemPerformClick(grp, 1);

                // Check user permissions
                if (!readerLibApplication.hasUserAccessToIssue((ContentFeed) content)) {
                    Intent i1 = new Intent(context, readerLibApplication.getUserAccountClass());
                    i1.putExtra("login_from_app", true);
                    i1.putExtra("UserAccountBase_className", context.getClass());
                    ((ReaderActivityBase) context).startActivityForResult(i1, 0);
                    continue;
                } else {
                    // With a valid dynamic config file the drawer closes only if that file asks to
                    // hide the menu after selection; without one it always closes.
                    if (VarsBase.useDynamicConfigFile && readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                        if (readerLibApplication.dynamicConfigFile.getHideMenuAfterIssueSelection())
                            readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                    } else readerLibApplication.mDrawerLayout.closeDrawer(readerLibApplication.drawer);
                    ((ReaderActivityBase) context).getNavigationDrawer().runOpenContent();
                }
                // Stops after the first opened match so content is not opened twice.
                break;
            } // if condition, to find issue by search id
        } // loop that's compare issue
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; searching starts
        // only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Resets paging so the first response is treated as page one and the previous results and
        // issue names are discarded.
        loading = true;
        previousTotal = 0;
        searchResults.clear();
        issueList.clear();
        currentPage = 0;
        count = 0;
        // The empty-query check comes after the reset, so submitting an empty query clears old
        // results without sending a request.
        lvFound.setItemChecked(ListView.INVALID_POSITION, true);
        keyword = query;
        if (!TextUtils.isEmpty(keyword)) {
            if (readerLibApplication.isNetworkAvailable()) {
                readerLibApplication.searchText = keyword;
                addFooterView();
                lvFound.setVisibility(View.VISIBLE);
                if (tvFound != null) {
                    tvFound.setVisibility(View.VISIBLE);
                }
                searchView.clearFocus();
                closeBtn.setVisibility(View.INVISIBLE);
                hideKeyboard();
                // The request goes out after the footer is added and the list shown, so the
                // spinner is visible while the first page loads.
                requestSearch();
                readerLibApplication.analyticsManager.trackSearchKeyword(keyword);
            } else {
                readerLibApplication.showInternetDialog((Activity) context);
            }
        }
        // Returning true marks the submit as handled, so SearchView takes no default action of its
        // own.
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs once per arriving page: when the row total exceeds the last recorded total, loading
        // ends and the page counter advances.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // Requests the next page when at most three rows remain below the visible ones and results
        // are still missing; for example totalItemCount 6, visibleItemCount 4 and firstVisibleItem
        // 0 give 6 − 4 = 2 ≤ 3.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 3) && searchResults.size() < count) {
            requestSearch();
            loading = true;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { /* Unused */ }

    private void parse(JSONObject jsonObject) {
        try {
            // A missing totalCount throws JSONException, which leaves count unchanged and skips
            // every later step of this method.
            count = jsonObject.getInt("totalCount");

            if (count > 0) {
                JSONArray results = jsonObject.getJSONArray("results");
                if (results != null) {
                    // Each field uses getString, so a result object missing any key throws and
                    // ends parsing, keeping only the results already added from this page.
                    for (int i = 0; i < results.length(); i++) {

                        JSONObject obj = results.getJSONObject(i);
                        SearchResult item = new SearchResult();

                        item.teaser = obj.getString("Teaser");
                        item.title = obj.getString("Title");
                        item.content = obj.getString("Content");
                        item.context = obj.getString("Context");

                        item.parentId = obj.getString("ParentId");
                        item.issueId = obj.getString("IssueId");
                        item.articleId = obj.getString("ArticleId");
                        item.printPageId = obj.getString("PrintPageId");
                        item.coverImageId = obj.getString("CoverImageId");

                        String permissionsString = obj.getString("Permissions");
                        if (TextUtils.isEmpty(permissionsString)) {
                            item.permissions = new HashSet<>();
                        } else {
                            // Splits on semicolons with any surrounding whitespace, so "a ; b;c"
                            // yields the set {a, b, c}.
                            item.permissions = new HashSet<>(Arrays.asList(permissionsString.split("\\s*;\\s*")));
                        }

                        item.createdOn = obj.getString("CreatedOn");
                        item.indexedOn = obj.getString("IndexedOn");
                        item.endpointId = obj.getString("EndpointId");
                        item.score = obj.getString("Score");

                        // Only the exact string "true" sets the flag; any other value, including
                        // other casings, leaves it false.
                        item.hideIssue = obj.getString("HideIssue").equals("true");

                        // searchResults.size() read before the add below equals the new item's
                        // position, so imageLoaded can find its row.
                        loader.loadImage(item.coverImageId, searchResults.size(), this);

                        searchResults.add(item);
                    }
                }
            }

            if (jsonObject.has("issues")) {
                JSONArray results = jsonObject.getJSONArray("issues");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject obj = results.getJSONObject(i);
                    issueList.put(obj.getString("IssueId"), obj.getString("IssueName"));
                }
            }

            if (tvFound != null) {
                tvFound.setVisibility(View.VISIBLE);
                tvFound.setText(Integer.toString(count) + " " + context.getString(R.string.search_msg_found));
            }
            // Once every reported hit is loaded the footer is removed, which also stops the list
            // growing for further onScroll paging.
            if (searchResults.size() == count) {
                lvFound.removeFooterView(progressBar);
            }
            readerLibApplication.searchResults = searchResults;
            readerLibApplication.searchIssueList = issueList;
            // An empty result also drops the footer, since the size check above fails only when
            // results were kept from an earlier page.
            if (count == 0) {
                lvFound.removeFooterView(progressBar);
            }
            // Refreshes the saved click holder with the new count, page and scroll values for
            // restoring the drawer later.
            setupSearchClickHolder();
        } catch (JSONException e) {
            e.printStackTrace();
            if (tvFound != null) {
                tvFound.setVisibility(View.VISIBLE);
                if (count == 0) {
                    // After a parse error the found text is set only when count is still zero;
                    // otherwise the earlier text stays.
                    tvFound.setText(Integer.toString(count) + " " + context.getString(R.string.search_msg_found));
                }
            }
        }
    }

    /**
     * Restarts thumbnail loads for restored results, because the soft-reference cache starts empty
     * in a new instance.
     */
    private void refreshImages() {
        for (SearchResult item : searchResults) {
            loader.loadImage(item.coverImageId, searchResults.size(), this);
        }
        adapter.notifyDataSetChanged();
    }

    public void requestSearch() {
        // Asks for five results per page, with the page number one-based as currentPage + 1.
        RequestParams params = new RequestParams("count", 5);
        params.put("page", Integer.toString(currentPage + 1));
        params.put("query", keyword);
        params.put("device-id", ReaderLibApplicationBase.getDeviceID());
        params.put("returnPrintPages", "true");

        HttpClient.get(VarsBase.getSearchURL(), params, handler);
    }

    public void setCloseBtn(ImageView btn) {
        closeBtn = btn;
    }

    public void setLvFound(ListView listView) {
        lvFound = listView;
    }

    public void setProgressBar(FrameLayout progressBar) {
        this.progressBar = progressBar;
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    public void setTVFound(TextView tv) {
        tvFound = tv;
        // A saved click holder means results were restored, so the restored count is shown right
        // away; otherwise the label stays hidden until a search runs.
        if (readerLibApplication.clickHolderSearch != null && tvFound != null) {
            tvFound.setText(Integer.toString(count) + " " + context.getString(R.string.search_msg_found));
            tvFound.setVisibility(View.VISIBLE);
        } else {
            if (tvFound != null) {
                tvFound.setVisibility(View.GONE);
            }
        }
    }

    private void setupSearchClickHolder() {
        int index = 0;
        int top = 0;
        if (lvFound != null) {
            index = lvFound.getFirstVisiblePosition();
            top = lvFound.getPaddingTop();
        }
        // A missing holder or one whose clicked position lies beyond the current results is
        // replaced by one with position −1, meaning no row was clicked.
        if (readerLibApplication.clickHolderSearch == null || searchResults.size() <= readerLibApplication.clickHolderSearch.getPosition()) {
            readerLibApplication.clickHolderSearch = new SearchClickHolder(-1, count, keyword, index, top, currentPage);
        } else {
            readerLibApplication.clickHolderSearch.setCount(count);
            readerLibApplication.clickHolderSearch.setKeyword(keyword);
            readerLibApplication.clickHolderSearch.setCurrentSearchPage(currentPage);
            readerLibApplication.clickHolderSearch.setTopPadding(top);
            readerLibApplication.clickHolderSearch.setFirstVisiblePosition(index);
        }
    }

    /**
     * Looks up the row's child views once and stores itself as the view's tag, so getView and
     * imageLoaded can reach them from a recycled row.
     */
    private class SearchResultViewHolder {
        TextView issue;
        TextView title;
        EllipsizingTextView text;
        ImageView image;

        private SearchResultViewHolder(View v) {
            issue = (TextView) v.findViewById(R.id.item_issue);
            title = (TextView) v.findViewById(R.id.item_title);
            text = (EllipsizingTextView) v.findViewById(R.id.item_text);
            // Caps the snippet at three lines; ellipsizing at the end is applied only on Honeycomb
            // and newer.
            text.setMaxLines(3);
            image = (ImageView) v.findViewById(R.id.item_image);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                text.setEllipsize(TextUtils.TruncateAt.END);
            }
            v.setTag(this);
        }
    }

    public class SearchResultsAdapter extends BaseAdapter {


        private int mLastPosition;

        private void setDescription(SearchResultViewHolder holder, SearchResult item) {
            if (!TextUtils.isEmpty(item.context)) {
                // Passes the search keyword along with the snippet so the text view knows the
                // search term.
                holder.text.setText(item.context);
                holder.text.setKeyword(keyword);
            } else {
                holder.text.setText("");
            }
        }

        private void setImage(int i, SearchResultViewHolder holder, SearchResult item) {
            Bitmap bitmap = null;
            // A cache miss or a cleared soft reference starts a load for row i, and the
            // placeholder icon on a gray background is shown until imageLoaded supplies the
            // bitmap.
            if (!TextUtils.isEmpty(item.coverImageId)) {
                SoftReference<Bitmap> ref = cache.get(item.coverImageId);
                if (ref != null) {
                    bitmap = ref.get();
                    if (bitmap == null) {
                        loader.loadImage(item.coverImageId, i, SearchDrawerBase.this);
                    }
                } else {
                    loader.loadImage(item.coverImageId, i, SearchDrawerBase.this);
                }
            }
            if (bitmap == null) {
                holder.image.setImageResource(R.drawable.ic_action_picture);
                holder.image.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
            } else {
                holder.image.setImageBitmap(bitmap);
            }
        }

        private void setIssueName(SearchResultViewHolder holder, SearchResult item) {
            // Falls back to an empty label when the issue id is missing or has no name in
            // issueList, so recycled rows do not keep an old name.
            if (!TextUtils.isEmpty(item.issueId)) {
                String name = issueList.get(item.issueId);
                if (!TextUtils.isEmpty(name)) {
                    holder.issue.setText(name);
                    return;
                }
            }
            holder.issue.setText("");
        }

        private void setTitle(SearchResultViewHolder holder, SearchResult item) {
            if (!TextUtils.isEmpty(item.title)) {
                holder.title.setText(item.title);
                Util.searchFor(context, keyword, holder.title, false);
            } else {
                holder.title.setText("");
            }
        }

        @Override
        public int getCount() {
            // Backed directly by searchResults, so notifyDataSetChanged must follow every change
            // to that list.
            return searchResults.size();
        }

        @Override
        public SearchResult getItem(int i) {
            return searchResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            SearchResultViewHolder holder;
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses a recycled row and its tagged holder when one is given, and inflates a new
            // row only otherwise.
            if (v == null) {
                v = inflater.inflate(R.layout.drawer_item_search, null);
                holder = new SearchResultViewHolder(v);
            } else {
                holder = (SearchResultViewHolder) v.getTag();
            }
            // Any exception while filling a row is logged and the view is still returned, so one
            // bad result does not break the list.
            try {
                SearchResult item;

                item = getItem(i);
                setIssueName(holder, item);
                setTitle(holder, item);
                setDescription(holder, item);
                setImage(i, holder, item);

            } catch (Exception e) {
                Log.d(TAG, "Error: " + e.getMessage());
            }
            return v;
        }


    }
}
