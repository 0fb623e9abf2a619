/*
 * Shows the issue list as a grid of cells filtered by a tab bar of publication groups, and starts,
 * tracks and clears the caching of issues. When the loaded feed arrives, onContentLoaded rebuilds
 * the tab bar on the UI thread and calls reloadGridWithCategoryFilter. That method builds a fresh
 * IssueListAdapter over the matching issues, and the adapter's getView binds the title, teaser,
 * cover and access buttons of each cell. The selected group id is kept in tabbarFilter, read from
 * the "APP_SETTINGS_CACHE" preferences in onCreate and written back there in onPause. Clearing the
 * cache first asks the cache issue manager to stop and runs ClearCacheAsyncTask only from that
 * stop callback, while isClearing keeps a second clear from starting in between.
 */
package com.bramelin.reader.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.bramelin.reader.lib.drawer.ClickHolder;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.ContentType;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.CacheIssueManager;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;
import com.bramelin.reader.ui.parts.IssueListTable_GridView;
import com.bramelin.reader.ui.parts.tabbar.TabBar;
import com.bramelin.reader.ui.parts.tabbar.TabBarListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Activity layer that lays out issues in a grid. Cell layouts and the number of cell view types
 * come from protected methods, so a subclass can give free, bought and not-bought issues their own
 * layouts by overriding them.
 */
public class IssueListTableBase extends IssueListBase {

    /**
     * Preference key under which the selected tab's group id is stored between sessions.
     */
    public static final String TAB_BAR_FILTER = "TAB_BAR_FILTER";

    /**
     * Group id of the selected tab, or null for no filter, in which case every issue is shown. It
     * is set from preferences, from tab clicks, or from the first publication group.
     */
    public String tabbarFilter = null;
    protected IssueListTable_GridView issueListMiddle;

    /**
     * Preference key recording that the caching info dialog was answered. Only the dialog's two
     * extra buttons set it.
     */
    private final static String CACHE_INFO_WAS_SHOWN = "CacheInfoWasShown";

    /**
     * Created on first use by getMemCache. It is bounded in kilobytes of bitmap data, not in
     * number of entries.
     */
    private LruCache<ContentImageTile, Bitmap> mMemoryCache;

    /**
     * True from the start of clearCache until ClearCacheAsyncTask finishes on the UI thread. While
     * it is true, further clearCache calls do nothing.
     */
    private boolean isClearing = false;

    private Boolean getCacheInfoWasShown()
    {
        SharedPreferences settings = getSharedPreferences();
        // Defaults to false, so the info dialog is offered until one of its buttons has been
        // pressed.
        return settings.getBoolean(CACHE_INFO_WAS_SHOWN, false);
    }

    private SharedPreferences getSharedPreferences()
    {
        // Same preference file that onCreate and onPause use for the tab filter, so both values
        // live side by side.
        return getBaseContext().getApplicationContext().getSharedPreferences("APP_SETTINGS_CACHE", Context.MODE_PRIVATE);
    }

    private void setCacheInfoWasShow(boolean set)
    {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor peditor = settings.edit();
        peditor.putBoolean(CACHE_INFO_WAS_SHOWN, set);
        // commit writes synchronously and returns only after the value is stored.
        peditor.commit();
    }

    /**
     * Starts the cache timer before the caching itself.
     */
    protected void cacheIssue(ContentFeed contentFeed) {
        startCacheTimer();
        startCachingIssue(contentFeed);
    }

    /**
     * Clearing is asynchronous. It raises stopParsing, registers a stop listener, then asks the
     * manager to stop. The listener is set before stopCachingIssue so that it is in place when the
     * manager reports the stop.
     */
    protected void clearCache() {
        if (!this.isClearing) {
            this.isClearing = true;
            // A failure to show the progress dialog is only printed; clearing still goes ahead.
            try {
                showClearingCacheProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
            readerLibApplication.stopParsing = true;
            readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(new CacheIssueManager.IOnCacheIssueManagerStopped() {
                public void onCacheIssueManagerStopped() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The listener is removed before the task starts, so a later stop of
                            // the manager does not start another clear.
                            readerLibApplication.cacheIssueManager.setOnCacheIssueManagerStopped(null);
                            // execute is called on the UI thread through runOnUiThread, as
                            // AsyncTask expects.
                            new ClearCacheAsyncTask().execute();
                        }
                    });
                }
            });
            readerLibApplication.cacheIssueManager.stopCachingIssue("clear cache");
        }
    }

    /**
     * Hook for subclasses that need their own adapter. The context and listener arguments are
     * accepted but not stored by the IssueListAdapter constructor.
     */
    protected IssueListAdapter createAdapter(ArrayList<IContent> atomList)
    {
        return new IssueListAdapter(this, atomList, this);
    }

    /**
     * All three layout getters return the same layout here. Subclasses override them to get
     * distinct cells.
     */
    protected int getIssueNotBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }
    protected int getIssueFreeCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }
    protected int getIssueBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    /**
     * The free check comes first, so an issue that is both free and accessible is type 1. These
     * values also serve as the adapter's view types.
     */
    protected int getIssueCellTypeForContentFeed(ContentFeed contentFeed) {
        int issueCellType = 0; // 0 - not bought, 1 - free, 2 - bought
        if (readerLibApplication.isIssueFreeForCurrentUser(contentFeed))
        {
            issueCellType = 1;
        }
        else if (readerLibApplication.hasUserAccessToIssue(contentFeed))
        {
            issueCellType = 2;
        }
        return issueCellType;
    }

    /**
     * Picks the layout from the cell type, limited by the view type count. For example, with a
     * count of 2 a free issue (type 1) gets the free layout. A bought issue (type 2) keeps the
     * not-bought layout, because the bought layout needs a count above 2.
     */
    protected int getIssueCellViewLayoutForContentFeed(ContentFeed contentFeed)
    {
        int issueCellType = getIssueCellTypeForContentFeed(contentFeed);

        int issueCellViewLayout = getIssueNotBoughtCellViewLayoutResId();
        if (getIssueCellViewTypesCount() > 1)
        {
            if (1 == issueCellType)
            {
                issueCellViewLayout = getIssueFreeCellViewLayoutResId();
            }
            else if (getIssueCellViewTypesCount() > 2 && 2 == issueCellType)
            {
                issueCellViewLayout = getIssueBoughtCellViewLayoutResId();
            }
        }
        return issueCellViewLayout;
    }

    /**
     * With the default of 1, every cell uses the not-bought layout whatever its type. The adapter
     * also returns this value from getViewTypeCount.
     */
    protected int getIssueCellViewTypesCount()
    {
        return 1;
    }

    public int getLayoutResId() {
        return R.layout.issuelisttable;
    }

    /**
     * For example, a 64 MB heap gives memClass 65536 KB and cacheSize 8192 KB. The size is worked
     * out on each call but only used when the cache is first created.
     */
    protected LruCache<ContentImageTile, Bitmap> getMemCache() {
        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        if (mMemoryCache == null) {
            mMemoryCache = new LruCache<ContentImageTile, Bitmap>(cacheSize) {
                // Integer division means a bitmap under 1 KB counts as zero toward the limit.
                @Override
                protected int sizeOf(ContentImageTile key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        return mMemoryCache;
    }

    /**
     * Loader callback. The info dialog check runs for any content, but the grid is rebuilt only
     * when the object is the same instance as currentAtomFeed.
     */
    public void onContentLoaded(IContent contentObject)
    {
        showCacheInfoIfNeeded();
        if (contentObject == currentAtomFeed)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Marks the cache as no longer cleared and copies the downloaded time into the
                    // updated time before saving the feed to the database.
                    readerLibApplication.setCacheCleared(false);

                    currentAtomFeed.setUpdated(currentAtomFeed.getDownloaded());
                    currentAtomFeed.syncContentObjectWithDatabase();

                    // The tab bar is optional in the layout. Without it, the grid is still
                    // reloaded with whatever tabbarFilter holds.
                    TabBar tabBar = (TabBar)findViewById(R.string.issueListTable_tabBarId);
                    if (tabBar != null) {
                        tabBar.clearItems();
                        ArrayList<ContentFeed.PublicationGroup> publicationGroups = currentAtomFeed.getPublicationGroups();
                        // For example, with groups A, B, C and a saved filter "b", the match
                        // ignores case and selects index 1. With no match the first tab, index 0,
                        // is selected.
                        int publicationGroupIndex = 0;
                        for (ContentFeed.PublicationGroup pg : publicationGroups){
                            tabBar.addTabItem(pg.title, pg.groupId, pg.color());
                            if ((tabbarFilter != null) && (tabbarFilter.equalsIgnoreCase(pg.groupId))){
                                publicationGroupIndex = publicationGroups.indexOf(pg);
                            }
                        }
                        // No selection is made when there are no groups.
                        if (currentAtomFeed.getPublicationGroups().size()>0) {
                            tabBar.setSelectedItemAtIndex(publicationGroupIndex);
                        }
                        // A tab click stores the new group id and rebuilds the grid. onPause later
                        // saves that id.
                        tabBar.setTabBarListener(new TabBarListener() {
                            public void onItemSelected(int index, String tabbarFilter) {
                                IssueListTableBase.this.tabbarFilter = tabbarFilter;
                                reloadGridWithCategoryFilter(tabbarFilter);
                            }
                        });
                        // With no saved filter, defaults to the first group's id. With no groups
                        // it stays null and all issues are shown.
                        if(tabbarFilter == null){
                            tabbarFilter = !(currentAtomFeed.getPublicationGroups().size()>0) ? null: currentAtomFeed.getPublicationGroups().get(0).groupId;
                        }
                    }

                    // Runs whether or not a tab bar exists. The progress dialog is dismissed only
                    // after the grid has its adapter.
                    reloadGridWithCategoryFilter(tabbarFilter);

                    setTestDevice();
                    dismissProgressDialog();
                }
            });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        issueListMiddle = (IssueListTable_GridView) this.findViewById(R.string.issueListTable_listId);
        // When a cell scrolls off and is recycled, its cover bitmap and tile reference are
        // dropped. A reused cell then does not show the previous issue's cover, and the view no
        // longer holds that bitmap.
        issueListMiddle.setRecyclerListener(new AbsListView.RecyclerListener() {
            public void onMovedToScrapHeap(View view) {
                if (view instanceof IssueListTableIssueCellView)
                {
                    IssueListTableIssueCellView cell = (IssueListTableIssueCellView)view;
                    ImageViewTile imageViewTile = cell.getCoverImageViewTile();
                    if (imageViewTile != null)
                    {
                        imageViewTile.setImageBitmap(null);
                        imageViewTile.contentImageTile = null;
                    }
                }
            }
        });
        // Restores the last saved tab filter. The "" default is never used because contains is
        // checked first.
        SharedPreferences sp = ReaderLibApplicationBase.getInstance().getSharedPreferences("APP_SETTINGS_CACHE", Context.MODE_PRIVATE);
        if (sp.contains(TAB_BAR_FILTER)){
            tabbarFilter = sp.getString(TAB_BAR_FILTER, "");
        }
    }

    /**
     * Tapping the cell itself only starts caching; it does not open the issue.
     */
    protected void onIssueCellClicked(ContentFeed contentFeed)
    {
        cacheIssue(contentFeed);
    }

    /**
     * Caches, then opens the text viewer for text-only issues and the page viewer otherwise.
     */
    protected void onIssueCoverClicked(ContentFeed contentFeed) {
        cacheIssue(contentFeed);
        if (contentFeed.isTextOnlyIssue()) {
            startTextViewForIssue(contentFeed);
        } else {
            startPageViewForIssue(contentFeed);
        }
    }

    protected void onPause()
    {
        super.onPause();
        // Cache status listeners are detached while the screen is paused.
        clearCacheIssueListeners();
        // A null filter is not written, so the previously saved value stays in place.
        if(tabbarFilter != null) {
            SharedPreferences sp = ReaderLibApplicationBase.getInstance().getSharedPreferences("APP_SETTINGS_CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString(TAB_BAR_FILTER, tabbarFilter);
            spe.commit();
        }
    }
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Warms up cover downloads for every issue in the feed. For each cell type it inflates one
     * sample cell to measure the cover view and keeps that size in cellCoverTypes. It then works
     * out the aspect-fit tile and posts a load for each tile not found in the memory cache.
     * Non-issue entries are skipped.
     */
    protected void preloadAllCovers(ContentFeed contentFeed) {
        LayoutInflater layoutInflater = getLayoutInflater();
        Hashtable<Integer, Size> cellCoverTypes = new Hashtable<Integer, Size>();
        ArrayList<IContent> contentsToLoad = contentFeed.getAtomArrayWithPaidOnly();
        for (final IContent atomContent : contentsToLoad) {
            if(atomContent.getContentType() == ContentType.issue)
            {
                final ContentFeed sectionFeed = (ContentFeed) atomContent;
                Integer cellType = getIssueCellTypeForContentFeed(sectionFeed);
                Size coverTypeSize = null;
                // Measuring happens once per cell type. For example, ten issues of two types
                // inflate only two sample cells.
                if (!cellCoverTypes.containsKey(cellType)){
                    IssueListTableIssueCellView item = ((IssueListTableIssueCellView) layoutInflater.inflate(getIssueCellViewLayoutForContentFeed(sectionFeed), issueListMiddle, false));
                    ImageViewTile imageViewTile = item.getCoverImageViewTile();
                    if (imageViewTile != null){
                        coverTypeSize = new Size(imageViewTile.getLayoutWidthPixels(), imageViewTile.getLayoutHeightPixels());
                    } else {
                        // A cell without a cover view gets a zero size, and its issues are skipped
                        // below.
                        coverTypeSize = Size.zeroSize();
                    }
                    cellCoverTypes.put(cellType, coverTypeSize);
                } else {
                    coverTypeSize = cellCoverTypes.get(cellType);
                }
                ContentImage contentImage = sectionFeed.getContentImage();
                if (coverTypeSize.isZeroSize() == false && contentImage != null){
                    Size aspectFitSize = MiscHelpers.GetAspectFitSize(contentImage.getSize(), coverTypeSize);
                    final ContentImageTile contentImageTile = contentImage.getContentImageTileSize(aspectFitSize);
                    Bitmap largeAppModel = getMemCache().get(contentImageTile);
                    if(largeAppModel == null) {
                        // Loading runs on the pre-download handler's thread, not the UI thread.
                        // Success is ignored and errors are only logged.
                        ReaderLibApplicationBase.getInstance().preDownloadThreadHandler.post(new Runnable() {
                            public void run() {
                                contentImageTile.startLoadingWithDisplayTarget(new IDownloadedContentLoader() {
                                    public void onContentLoaded(IContent contentObject) {
                                    }
                                    public void onDownloadError(IContent contentObject, Exception exception)
                                    {
                                        if(exception != null)
                                            Log.d(ReaderActivityBase.TAG, "Error: " + exception.getMessage());
                                    }
                                }, false, 6);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the grid from the feed's paid-only issue list. With a filter, it keeps issues whose
     * parsed group list contains the filter. With null, it keeps them all.
     */
    public void reloadGridWithCategoryFilter(String categoryFilter){
        ArrayList<IContent> filteredIssues = new ArrayList<IContent>();
        if(categoryFilter != null){
            for(IContent issue:currentAtomFeed.getAtomArrayWithPaidOnly()){
                if(issue.getIssueGroupsParsed().contains(categoryFilter)){
                    filteredIssues.add(issue);
                }
            }
        }else{
            filteredIssues.addAll(currentAtomFeed.getAtomArrayWithPaidOnly());
        }
        IssueListAdapter adapter = (IssueListAdapter) issueListMiddle.getAdapter();
        // A new adapter replaces the current one on every reload rather than updating its
        // contents.
        adapter = createAdapter(filteredIssues);
        issueListMiddle.setAdapter(adapter);
    }

    /**
     * Adapter over a list of issue entries. Each item is cast to ContentFeed, so the list must
     * hold only issues. A null list reports zero items, and every item id is 0.
     */
    public class IssueListAdapter extends BaseAdapter {
        private List<IContent> contents = null;
        public IssueListAdapter(Context context, List<IContent> contents, IDownloadedContentLoader downloadedDataListener) {
            this.contents = contents;
        }
        public int getCount() {
            return contents != null ? contents.size() : 0;
        }
        public Object getItem(final int position) {
            return contents != null ? contents.get(position) : null;
        }
        public long getItemId(int position) {
            return 0;
        }
        /**
         * Returns the cell type 0, 1 or 2 as the view type, so the grid hands getView only
         * recycled cells that came from the same type.
         */
        public int getItemViewType(int position){
            final ContentFeed contentFeed = (ContentFeed) contents.get(position);
            return getIssueCellTypeForContentFeed(contentFeed);
        }
        /**
         * A recycled rowView is reused as is, and inflation happens only when there is none. All
         * per-issue state below is set on every call, because the view may still carry another
         * issue's data and listeners.
         */
        public View getView(final int position, View rowView, ViewGroup parent) {
            final ContentFeed contentFeed = (ContentFeed) contents.get(position);

            IssueListTableIssueCellView tileView = ((IssueListTableIssueCellView) rowView);
            if (tileView == null) {
                rowView = getLayoutInflater().inflate(getIssueCellViewLayoutForContentFeed(contentFeed), issueListMiddle, false);
                tileView = (IssueListTableIssueCellView) rowView;
            }
            tileView.issueFeed = contentFeed;
            tileView.setIssueTitle(contentFeed.getTitle());
            String summary = contentFeed.getSummary();
            tileView.setTeaserText(summary == null ? "": summary);
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onIssueCellClicked(contentFeed);
                }
            });

            final ImageViewTile imageViewTile = tileView.getCoverImageViewTile();

            ContentImage coverContentImage = contentFeed.getContentImage();
            if (coverContentImage != null && imageViewTile != null)
            {
                // Clears the old bitmap before the new load starts, so a reused cell does not
                // briefly show another cover.
                imageViewTile.setImageBitmap(null);
                imageViewTile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(VarsBase.useNavigationDrawer) {
                            // With the navigation drawer on, the clicked position and open mode
                            // are recorded in clickHolder before the issue opens.
                            readerLibApplication.clickHolder.setPosition(position);
                            readerLibApplication.clickHolder.setOpenOperation(ClickHolder.OPEN_DIFFERENT_CONTENT);
                        }
                        onIssueCoverClicked(contentFeed);
                    }
                });

                // The tile size is the cover's aspect-fit size inside the view's layout size. The
                // tile is assigned to the view before loading, and the recycler listener in
                // onCreate clears it again.
                Size imageViewTileSize = new Size(imageViewTile.getLayoutWidthPixels(), imageViewTile.getLayoutHeightPixels());
                Size coverAspectFitSize = MiscHelpers.GetAspectFitSize(coverContentImage.getSize(), imageViewTileSize);

                ContentImageTile imageTile = coverContentImage.getContentImageTileSize(coverAspectFitSize);
                imageViewTile.contentImageTile = imageTile;

                imageViewTile.invalidate();
                imageTile.startLoadingWithDisplayTarget(imageViewTile, false, 0);
            }

            // Without a cover, the view shows an opaque black bitmap of its own layout size.
            // Bitmap.createBitmap throws if either dimension is zero or negative.
            if (coverContentImage == null && imageViewTile != null)
            {
                Bitmap bitmap = Bitmap.createBitmap(imageViewTile.getLayoutWidthPixels(), imageViewTile.getLayoutHeightPixels(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xFF000000);
                imageViewTile.setImageBitmap(bitmap);
                imageViewTile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onIssueCoverClicked(contentFeed);
                    }
                });
            }

            // Show access Buttons:
            Button viewPageBtn = tileView.getPageViewBtn();
            Button viewTextBtn = tileView.getTextViewBtn();
            Button buyBtn = tileView.getBuyBtn();

            // With access, the buy button is hidden. A text-only issue hides the page button and a
            // page-only issue hides the text button. Each shown button caches the issue and then
            // opens its viewer. Any button may be missing from a layout, hence the null checks.
            if(readerLibApplication.hasUserAccessToIssue(contentFeed)) {
                if(buyBtn != null) {
                    buyBtn.setVisibility(View.GONE);
                }
                if(viewPageBtn != null) {
                    if(contentFeed.isTextOnlyIssue()) {    // text only issue
                        viewPageBtn.setVisibility(View.GONE);
                    } else {
                        viewPageBtn.setVisibility(View.VISIBLE);
                        viewPageBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                cacheIssue(contentFeed);
                                startPageViewForIssue(contentFeed);
                            }
                        });
                    }
                }
                if(viewTextBtn != null) {
                    if(contentFeed.isPageOnlyIssue()) { // page only issue
                        viewTextBtn.setVisibility(View.GONE);
                    }
                    else {
                        viewTextBtn.setVisibility(View.VISIBLE);
                        viewTextBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                cacheIssue(contentFeed);
                                startTextViewForIssue(contentFeed);
                            }
                        });
                    }
                }
            } else {
                // Without access, only the buy button is shown, and it opens the login view for
                // this issue.
                if(buyBtn != null) {
                    buyBtn.setVisibility(View.VISIBLE);
                    buyBtn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            showLoginViewForIssue(contentFeed);
                        }
                    });
                }
                if(viewPageBtn != null) {
                    viewPageBtn.setVisibility(View.GONE);
                }
                if(viewTextBtn != null) {
                    viewTextBtn.setVisibility(View.GONE);
                }
            }

            // The download status view starts hidden each time, before the cache status listener
            // is attached to the cell.
            if (tileView.downloadStatusView != null)
            {
                tileView.downloadStatusView.setVisibility(View.INVISIBLE);
            }

            attachCacheIssueStatusListener(tileView);

            return rowView;
        }

        /**
         * ListView reads this when the adapter is set, so it should not change while the adapter
         * is attached.
         */
        public int getViewTypeCount(){
            return getIssueCellViewTypesCount();
        }

        /**
         * Replaces the list without notifying the grid. The change shows only after
         * notifyDataSetChanged or a new adapter.
         */
        public void setContents(List<IContent> contents)
        {
            this.contents = contents;
        }
    }
    /**
     * Shown only while the dialog has not been answered, issue caching is off, and no other alert
     * is on screen. "Turn off" sets caching to false and "Cancel" sets it to true. Both buttons
     * mark the dialog as shown so it is not offered again.
     */
    protected void showCacheInfoIfNeeded()
    {
        if(!getCacheInfoWasShown() && !readerLibApplication.getCacheIssues() &&  (alertDialog == null || alertDialog.isShowing() == false))
        {
            // The check runs on the calling thread, but the dialog is built and shown on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilderWithSimpleOk(getString(R.string.cacheInfoAlert));
                    alertDialogBuilder.setNeutralButton(R.string.cacheInfoTurnOffButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            readerLibApplication.setCacheIssues(false);
                            setCacheInfoWasShow(true);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.cacheInfoCancelButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            readerLibApplication.setCacheIssues(true);
                            setCacheInfoWasShow(true);
                        }
                    });
                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * An existing progress dialog is reused by changing its message. Otherwise a new indeterminate
     * one is shown.
     */
    protected void showClearingCacheProgressDialog()
    {
        if (progressDialog != null) {
            progressDialog.setMessage("Clearing cache. Please wait...");
        } else {
            Util.getProgressDialog(this);
            progressDialog = ProgressDialog.show(this, "", "Clearing cache. Please wait...", true);
        }
    }

    /**
     * Clears, off the UI thread, the entry status, downloaded issue contents, stored data and,
     * when present, the product list. It then resets the flags set by clearCache.
     */
    private class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... params)
        {
            // Stays true for the whole run, matching the value clearCache set.
            isClearing = true;
            readerLibApplication.rootFeed.clearEntriesStatus();
            readerLibApplication.rootFeed.removeIssueContents();
            readerLibApplication.rootFeed.getDcsm().ClearData();
            if (readerLibApplication.productsManager != null)
            {
                readerLibApplication.productsManager.clear();
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Marks the cache as cleared and requests a web history clear. It lowers
                    // isClearing and stopParsing so clearing and parsing can run again, then
                    // dismisses the progress dialog.
                    readerLibApplication.setCacheCleared(true);
                    readerLibApplication.clearWebHistory = true;
                    isClearing = false;
                    readerLibApplication.stopParsing = false;
                    dismissProgressDialog();
                }
            });
        }
    }

}
