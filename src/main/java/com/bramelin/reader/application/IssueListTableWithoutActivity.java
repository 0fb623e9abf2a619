package com.bramelin.reader.application;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.lib.drawer.IssueTableListAdapter;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Title;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.model.WebsiteButton;

import java.util.List;

//---------------------------------------------------------------------------------------------------
/**
 *
 * IssueListTable without its own Activity, which uses ContentWebViewBase.
 *
 */
//---------------------------------------------------------------------------------------------------
public class IssueListTableWithoutActivity implements IDownloadedContentLoader
{
    private static final String TAG = IssueListTableWithoutActivity.class.getSimpleName();

    //recycler view
    RecyclerView issueListMiddle;

    //mem cache (for images)
    private LruCache<ContentImageTile, Bitmap> mMemoryCache;

    //filter tabbar
    String tabbarFilter = null;

    ContentWebViewBase activity;
    ReaderLibApplicationBase readerLibApplication; //the actual Application

    ContentFeed currentAtomFeed;

    /**
     * The feed is captured once from rootFeed here, so later replacements of rootFeed are not seen
     * by this object, and onContentLoaded only reacts to this exact instance.
     */
    public IssueListTableWithoutActivity(ContentWebViewBase activity) {
        this.activity = activity;

        //the actual Application
        readerLibApplication = ReaderLibApplicationBase.getInstance();
        currentAtomFeed = readerLibApplication.rootFeed;
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Init the background of the issue list from the dynamic config file, if it has one.
     *
     */
    private void initBackground() {
        // The window size of the default display is passed to loadImage as the target size for the
        // background bitmap.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        //for table layout : IssueListLayout_table1UI or IssueListLayout_table2UI
        ImageView imageView = (ImageView) activity.findViewById(R.id.issues_list_background);

        // Without the issues_list_background view in the current layout, or without a valid
        // dynamic config, the background is left as the layout defines it.
        if (imageView != null) {
            //if it is allow to load images from remote.
            if (VarsBase.useDynamicConfigFile) {

                //safety check
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.dynamicConfigFile.getImages().containsKey("issueTableBackground")) {
                        DynamicImage dynamicImage = readerLibApplication.dynamicConfigFile.getImages().get("issueTableBackground");
                        dynamicImage.loadImage(imageView, true, size);
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Init the WebSite Buttons from the dynamic config file.
     *
     */
    private void initWebSiteButtons() {
        ViewGroup websiteButtons = (ViewGroup) activity.findViewById(R.id.issues_list_website_buttons);
        ViewGroup websiteButtonsBackground = (ViewGroup) activity.findViewById(R.id.issues_list_website_buttons_background);

        // The fallback colour resource is applied only when a valid dynamic config exists; with no
        // config, the layout's own background stays.
        if (websiteButtonsBackground != null) {
            //if it is allow to load images from remote.
            if (VarsBase.useDynamicConfigFile) {

                //safety check
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    if (readerLibApplication.dynamicConfigFile.getColorsList().containsKey("websiteButtonsBackground")) {
                        String colorHEXstr = readerLibApplication.dynamicConfigFile.getColorsList().get("websiteButtonsBackground");
                        // Color.parseColor throws IllegalArgumentException on a malformed value,
                        // so the config string must be a colour it accepts, such as "#RRGGBB".
                        websiteButtonsBackground.setBackgroundColor(Color.parseColor(colorHEXstr));
                    } else {
                        websiteButtonsBackground.setBackgroundColor(activity.getResources().getColor(R.color.issues_list_website_buttons_background));
                    }
                }
            }
        }

        if (websiteButtons != null) {
            //First Clear the list
            websiteButtons.removeAllViews();

            if (VarsBase.useDynamicConfigFile) {
                //safety check
                if (readerLibApplication.dynamicConfigFile != null && readerLibApplication.dynamicConfigFile.isValid()) {
                    LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    for( int i=0;i<readerLibApplication.dynamicConfigFile.getWebsiteButtons().size();i++) {
                        WebsiteButton wButton = readerLibApplication.dynamicConfigFile.getWebsiteButtons().get(i);
                        DynamicImage dynamicImage = readerLibApplication.dynamicConfigFile.getImages().get(wButton.getImage());

                        //Add the button into the root layout.
                        View buttonContainer = li.inflate(R.layout.website_button, null, false);

                        ImageButton button = (ImageButton) buttonContainer.findViewById(R.id.website_button);

                        // Only the ImageButton gets the listener; the same tags are also set on
                        // the container so either view carries the URL and title.
                        button.setOnClickListener(websiteButtonClickListener);

                        TextView buttonTitle = (TextView) buttonContainer.findViewById(R.id.website_button_title);

                        dynamicImage.loadImage(button);

                        buttonTitle.setText(wButton.getTitle());
                        // A malformed label colour throws here and stops the loop, so buttons
                        // after it are not added.
                        buttonTitle.setTextColor(Color.parseColor(wButton.getLabelColor()));

                        button.setTag(R.string.website_url, wButton.getUrl());
                        button.setTag(R.string.website_title, wButton.getTitle());

                        buttonContainer.setTag(R.string.website_url, wButton.getUrl());
                        buttonContainer.setTag(R.string.website_title, wButton.getTitle());

                        websiteButtons.addView(buttonContainer);
                    }

                    //if it has buttons make the background visible.
                    if(websiteButtonsBackground != null && websiteButtons.getChildCount()>0){
                        websiteButtonsBackground.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    //the Website Button callback
    View.OnClickListener websiteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            String webURL = (String)view.getTag(R.string.website_url);
            String webTitle = (String)view.getTag(R.string.website_title);

            // A null or empty URL makes the click a no-op, while a null title is still passed on.
            if(webURL!=null&&webURL.length()>0){
                Intent intent = new Intent(activity, WebsiteActivityBase.class);
                // The extra keys are plain strings, so they must match the keys
                // WebsiteActivityBase reads.
                intent.putExtra("WebsiteLoadErlKey", webURL);
                intent.putExtra("WebsiteTitle", webTitle);

                activity.startActivity(intent);
            }
        }
    };

    //---------------------------------------------------------------------------------------------------
    /**
     * The Adapter -> configured into child.
     *
     */
    protected IssueTableListAdapter createAdapter(List<IContent> list) {
        return new IssueTableListAdapter(activity, list);
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * The Memory Cache for Image files.
     *
     * @return the memory cache object
     */
    protected LruCache<ContentImageTile, Bitmap> getMemCache() {
        // The cache is created lazily on first use and then reused for the life of this object.
        if (mMemoryCache == null) {
            // Get max available VM memory, exceeding this amount will throw an
            // OutOfMemory exception. Stored in kilobytes as LruCache takes an
            // int in its constructor.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // One eighth of the heap limit in KB, e.g. a 256 MB limit gives 262144 KB and a 32768
            // KB cache.
            final int availableMemory = maxMemory/8;

            // Use 1/8th of the available memory for this memory cache.
            mMemoryCache = new LruCache<ContentImageTile, Bitmap>(availableMemory) {

                @Override
                protected int sizeOf(ContentImageTile key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        return mMemoryCache;
    }

    //---------------------------------------------------------------------------------------------------
    public GroupItem initTabFilterAndTitle() {
        GroupItem filteredGroup = null;

        // Without a clickHolder this returns null, tabbarFilter and the title stay unchanged, and
        // reloadGridWithCategoryFilter then leaves the grid as it is.
        if (readerLibApplication.clickHolder != null) {
            // As a side effect, this stores the group id as the current tab filter.
            final String groupId = tabbarFilter = readerLibApplication.clickHolder.getGroupId();

            filteredGroup = Util.getGroupByID(groupId, readerLibApplication.items);

            //for actionbar title
            //title
            Title title = new Title(activity, filteredGroup);

            activity.setTitle(title);
        }

        return filteredGroup;
    }

    //---------------------------------------------------------------------------------------------------
    public void initTableIssueView() {
        // Sets the application-wide flag marking that the issue list is showing.
        readerLibApplication.isIssueList = true;

        //prepare content and orientation
        activity.setContentView(R.layout.drawer_table_issues_without_activity);

        //backgrounds
        initBackground();

        //init WebsiteButtons.
        initWebSiteButtons();

        GroupItem filterGroup = initTabFilterAndTitle();

        // While the RecyclerView found earlier is still the one on screen, later calls just swap
        // the adapter; otherwise it is found and configured.
        if (issueListMiddle != null && issueListMiddle == activity.findViewById(R.id.issue_list_table)) {

            reloadGridWithCategoryFilter(filterGroup);
        } else {
            issueListMiddle = (RecyclerView) activity.findViewById(R.id.issue_list_table);

            //set the layout manager for 1, 2, 3 or 4 columns
            if (readerLibApplication.isTabletDevice()){
                //tablet devices have 3 or 4 columns
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    issueListMiddle.setLayoutManager(new GridLayoutManager(activity, 4));
                } else {
                    issueListMiddle.setLayoutManager(new GridLayoutManager(activity, 3));
                }
            } else {
                //non-tablet devices have 1 or 2 columns
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    issueListMiddle.setLayoutManager(new GridLayoutManager(activity, 2));
                } else {
                    issueListMiddle.setLayoutManager(new GridLayoutManager(activity, 1));
                }
            }

            // currentAtomFeed is passed in, so the identity check passes and a reload is posted to
            // the UI thread. The direct reload below sets an adapter at once, and the posted one
            // replaces it.
            onContentLoaded(currentAtomFeed);

            reloadGridWithCategoryFilter(filterGroup);
        }
    }


    @Override
    public void onContentLoaded(IContent content) {
        // Identity comparison, not equals: any other content is ignored.
        if (content == this.currentAtomFeed) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //init the currentAtomFeed

                    if (currentAtomFeed != null) {
                        // The downloaded value is copied into updated before the feed is synced
                        // with the database.
                        currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());
                        currentAtomFeed.syncContentObjectWithDatabase();
                        final GroupItem filterGroup = initTabFilterAndTitle();
                        reloadGridWithCategoryFilter(filterGroup); //first run of reload grid with filter
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadError(IContent content, Exception ex) {
    }

    public void reloadGridWithCategoryFilter(GroupItem filterGroup) {
        // A null feed or null group leaves the current adapter, or none, in place; issueListMiddle
        // must already be set.
        if (currentAtomFeed != null) {
            if (filterGroup != null) {
                List<IContent> items = filterGroup.getItems();
                IssueTableListAdapter adapter = createAdapter(items);

                issueListMiddle.setAdapter(adapter);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Wrapper function for start the select PDF or Web View via current user selected issue.
     *
     */
    protected void startPageViewForIssue(ContentFeed issue) {
        // When history is to be cleared, a network connection is required; offline, only the
        // dialog is shown and nothing opens.
        if (readerLibApplication.clearWebHistory && !readerLibApplication.isNetworkAvailable()) {
            readerLibApplication.showInternetDialog(activity);
        } else {
            //if we clear web history -> means the next read from internet.
            if (readerLibApplication.clearWebHistory) {
                issue.setDownloaded(null);
            }

            // The viewers get no intent extras, so they take the issue from these application
            // fields; the feed and article are cleared so stale ones are not used.
            readerLibApplication.currentSelectedIssue = issue;
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            // Below API 21, or with PDF control off, the page view is always used.
            if (VarsBase.usePDFControlIfCan && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                startPDFView();
            } else {

                startPageView();
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Function for start the select PDF view via current user selected issue.
     *
     */
    protected void startPDFView() {
        //tracking issue access
        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        //clear the caching queue
        readerLibApplication.cacheIssueManager.ClearQueue();

        //set start page for pdf view
        readerLibApplication.currentPage = 0;

        Intent detailIntent = new Intent(activity.getBaseContext(), readerLibApplication.getPDFViewClass());
        // Both viewers use request code 999, so the result alone does not tell which one returned.
        activity.startActivityForResult(detailIntent, 999);
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Function for start the select Web View via current user selected issue.
     *
     */
    protected void startPageView() {
        //tracking issue access
        trackAccessToIssue(readerLibApplication.currentSelectedIssue);

        //clear the caching queue
        readerLibApplication.cacheIssueManager.ClearQueue();

        //set start page for page view
        readerLibApplication.currentPage = 0;

        Intent pagerIntent = new Intent(activity.getBaseContext(), readerLibApplication.getPageViewClass());

        activity.startActivityForResult(pagerIntent, 999);
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Wrapper function for start the text view via current user selected issue.
     *
     */
    protected void startTextViewForIssue(ContentFeed issue) {
        //need the internet for connect to reader server
        if (readerLibApplication.clearWebHistory && !readerLibApplication.isNetworkAvailable()) {
            readerLibApplication.showInternetDialog(activity);
        } else {
            //if we clear web history -> means the next read from internet.
            if (readerLibApplication.clearWebHistory) {
                issue.setDownloaded(null);
            }

            //set the selected issue into current holder
            readerLibApplication.currentSelectedIssue = issue;
            readerLibApplication.currentSelectedFeed = null;
            readerLibApplication.currentSelectedArticle = null;

            //Opens ArticleList activity
            Intent detailIntent = new Intent(activity.getBaseContext(), readerLibApplication.getArticleListClass());

            // This path neither clears the caching queue nor resets currentPage, and it records
            // access after starting the activity.
            activity.startActivity(detailIntent);

            //tracking issue access in text mode
            ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issue);
        }
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Tracks the access to the given issue.
     *
     * @param issue the accessed issue
     */
    public void trackAccessToIssue(ContentFeed issue){
        ReaderLibApplicationBase.getInstance().analyticsManager.trackEventContentAccess(issue);
    }
}
