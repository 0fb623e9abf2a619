/*
 * Feeds a RecyclerView with one cell per issue, and every entry of items must be a ContentFeed.
 * getItemViewType asks the application whether an issue shows badges, and onCreateViewHolder
 * inflates the free or the bought cell layout to match, tagging each holder onto its cell and
 * giving it the one shared click listener. Binding goes through prepareGeneric, which sets the
 * title, attaches the activity's cache status listener and starts the cover load in initCover. A
 * click records the issue on the application, redraws the old and new selected rows and asks the
 * navigation drawer to open the issue. The context must be an Activity, and a ReaderActivityBase
 * for binding and clicks.
 */
package com.bramelin.reader.lib.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.IssueListTableIssueCellView;

import java.util.List;

public class IssueTableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "IssueTableListAdapter";

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; only their
     * being different matters.
     */
    public static final int TYPE_ITEM_FREE = 222;
    public static final int TYPE_ITEM_NOT_FREE = 333;

    Context context;
    /**
     * Cover size in pixels, computed once in setSizeCoversIfNeeded and applied by the holder only
     * in phone portrait with large covers enabled.
     */
    int imageWidth;
    int imageHeight;
    View footer;
    View header = null;
    List<IContent> items;
    ReaderLibApplicationBase app;

    /**
     * Adapter position of the last clicked issue, -1 until the first click.
     */
    int currentSelected = -1;
    Boolean showIssueThumbnails = true;
    DynamicImage freeIssueBadgeSelected = null;
    DynamicImage freeIssueBadgeUnselected = null;
    Boolean showFreeIssueBadge = false;
    int textColor;

    /**
     * Colours, the thumbnail flag, badge images, cover size, the badge switch and the title colour
     * are all read once here. textColor is set before any holder can exist, and the holder
     * constructor relies on that.
     */
    public IssueTableListAdapter(Context context, List<IContent> items) {
        this.items = items;
        this.context = context;
        footer = new View(context);
        app = ReaderLibApplicationBase.getInstance();

        selectedItemColor = Util.getTextItemColor(true);
        unselectedItemColor = Util.getTextItemColor(false);
        selectedItemBackgroundColor = Util.getBackgroundItemColor(true);
        unselectedItemBackgroundColor = Util.getBackgroundItemColor(false);
        showIssueThumbnails = Util.getShowIssueThumbnails();

        if (VarsBase.useDynamicConfigFile) {
            if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
                if (app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeSelected")) {
                    freeIssueBadgeSelected = app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeSelected");
                }
                if (app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeUnselected")) {
                    freeIssueBadgeUnselected = app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeUnselected");
                }
            }
        }

        // Needs items already assigned, because it takes the aspect ratio from the first entry.
        setSizeCoversIfNeeded();
        showFreeIssueBadge = Util.isFreeIssueBadgesShown();
        textColor = Util.getTextTableIssueColor();
    }

    int selectedItemColor;
    int unselectedItemColor;
    int selectedItemBackgroundColor;
    int unselectedItemBackgroundColor;

    /**
     * The inflated root must be an IssueListTableIssueCellView, since it is cast directly. title
     * is used without a null check, so both cell layouts need that view.
     */
    public class IssueTableListItemHolder extends RecyclerView.ViewHolder {
        protected View header;
        protected IssueListTableIssueCellView cell;
        protected ViewGroup background;
        protected ImageViewTile coverImageViewTile;
        protected TextView title;
        protected ImageView free;

        public IssueTableListItemHolder(View view) {
            super(view);
            cell = (IssueListTableIssueCellView) view;
            coverImageViewTile = (ImageViewTile) view.findViewById(R.string.issueListTable_Cell_CoverImageId);
            title = (TextView) view.findViewById(R.string.issueListTable_Cell_TitleTxtId);
            free = (ImageView) view.findViewById(R.string.issueListTableCellCoverFreeOverlay);
            Util.setFontsForTableIssueItem(title);
            title.setTextColor(textColor);
            // Every new cell starts with its download status hidden.
            if (cell.downloadStatusView != null) {
                cell.downloadStatusView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Resizes the cover and the free overlay to imageWidth by imageHeight only when all of
         * these hold: the dynamic config is enabled and valid, the screen is in portrait, the
         * device is not a tablet, the config asks for large phone-portrait covers and both sizes
         * are positive. Otherwise the layout's own size stays.
         */
        private void setCoverSizeIfNeeded() {
            if (VarsBase.useDynamicConfigFile) {
                if (app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (!app.isTabletDevice() && app.dynamicConfigFile.getUseLargeIssueCoversPhonePortrait()) {
                            if (imageWidth > 0 && imageHeight > 0) {
                                Log.e(TAG, "Size covers w: " + imageWidth + " h: " + imageHeight);
                                coverImageViewTile.getLayoutParams().height = imageHeight;
                                coverImageViewTile.getLayoutParams().width = imageWidth;
                                if(free != null) {
                                    free.getLayoutParams().height = imageHeight;
                                    free.getLayoutParams().width = imageWidth;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds one issue into a possibly recycled holder. The cover is cleared first so the previous
     * issue's image does not show while the new one loads. The cover is resized before initCover,
     * which sizes the image tile from the cover view's layout width and height.
     */
    private void prepareGeneric(IssueTableListItemHolder issueTableListItemHolder, int position) {
        ContentFeed issueFeed = (ContentFeed) items.get(position);
        issueTableListItemHolder.coverImageViewTile.setImageDrawable(null);
        issueTableListItemHolder.cell.issueFeed = issueFeed;
        // Every occurrence of "TES |" is removed from the displayed title.
        issueTableListItemHolder.title.setText(issueFeed.getTitle().replace("TES |", ""));
        issueTableListItemHolder.cell.context = context;
        issueTableListItemHolder.setCoverSizeIfNeeded();
        if (header != null)
            issueTableListItemHolder.header = header;
        ((ReaderActivityBase) context).attachCacheIssueStatusListenerr(issueTableListItemHolder.cell);
        initCover(issueTableListItemHolder, issueFeed);
        boolean isChecked = selectedItems.get(position, false);
    }

    /**
     * Entries that are not ContentFeed make this cast throw ClassCastException.
     */
    @Override
    public int getItemViewType(int position) {
        ContentFeed issueFeed = (ContentFeed) items.get(position);
        if (app.showIssueBadges(issueFeed)) {
            return TYPE_ITEM_FREE;
        } else {
            return TYPE_ITEM_NOT_FREE;
        }
    }

    // 1 = free for the current user, 2 = bought, 0 = not free
    protected int getIssueCellTypeForContentFeed(ContentFeed issue) {
        int issueCellType = 0;
        if (this.app.isIssueFreeForCurrentUser(issue)) {
            issueCellType = 1;
        } else {
            if (this.app.hasUserAccessToIssue(issue)) {
                issueCellType = 2;
            }
        }
        return issueCellType;
    }

    /**
     * Protected, so a subclass can return other layouts for the two view types.
     */
    protected int getIssueBoughtCellViewLayoutResId() {
        return R.layout.issuelisttableissuecellview;
    }

    protected int getIssueFreeCellViewLayoutResId() {
        return R.layout.issuelisttableissuefreecellview;
    }

    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * Shared by all cells; the clicked holder is found through the cell's tag. A holder whose
     * position is unknown reports NO_POSITION, and the click then has no effect. Otherwise the
     * previous and the new selection are both redrawn. The activity then builds a ClickHolder from
     * the position and the application's current group id, and the navigation drawer opens the
     * issue.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int clickedWhichItem = ((IssueTableListItemHolder) view.getTag()).getAdapterPosition();
            if (clickedWhichItem == RecyclerView.NO_POSITION) {
                return;
            }
            ContentFeed clickedFeed = (ContentFeed) items.get(clickedWhichItem);
            app.currentSelectedIssue = clickedFeed;
            notifyItemChanged(currentSelected);
            currentSelected = clickedWhichItem;
            notifyItemChanged(currentSelected);

            ClickHolder clickHolder = ((ReaderActivityBase) context).getClickHolderInstance(clickedWhichItem, 0, app.clickHolder.getGroupId(), 0, 0);
            ((ReaderActivityBase) context).getNavigationDrawer().openSelectedIssue(clickedFeed, clickHolder);
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_ITEM_FREE) {
            v = LayoutInflater.from(parent.getContext()).inflate(getIssueFreeCellViewLayoutResId(), parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(getIssueBoughtCellViewLayoutResId(), parent, false);
        }
        IssueTableListItemHolder issueCellViewHolder = new IssueTableListItemHolder(v);
        // The click listener depends on this tag to find the holder and its position.
        issueCellViewHolder.cell.setTag(issueCellViewHolder);
        issueCellViewHolder.cell.setOnClickListener(clickListener);
        return issueCellViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        prepareGeneric((IssueTableListItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list only: no change notification is sent, and the cover size is not recomputed
     * for the new first item.
     */
    public void setItems(List<IContent> items) {
        this.items = items;
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public View getHeader() {
        return header;
    }

    /**
     * With an image, the cover's layout size is the destination. MiscHelpers.GetAspectFitSize fits
     * the image size into it, the matching tile is chosen, the cell's free overlay and progress
     * bar are handed to the view, and loading starts. Without an image, the tile is cleared, the
     * background turns black and the progress bar is hidden.
     */
    public void initCover(IssueTableListItemHolder holder, ContentFeed el) {
        ContentImage contentImage = el.getContentImage();
        if (contentImage != null && holder != null && holder.coverImageViewTile != null) {
            Size destinationSize = new Size(holder.coverImageViewTile.getLayoutWidthPixels(), holder.coverImageViewTile.getLayoutHeightPixels());
            ContentImageTile tile = contentImage.getContentImageTileSize(MiscHelpers.GetAspectFitSize(contentImage.getSize(), destinationSize));
            holder.coverImageViewTile.freeOverlay = holder.cell.getFreeOverlay();
            holder.coverImageViewTile.progressBar = holder.cell.getProgressBar();
            holder.coverImageViewTile.contentImageTile = tile;
            tile.startLoadingWithDisplayTarget(holder.coverImageViewTile, false, 0);
        }
        if (contentImage == null && holder.coverImageViewTile != null) {
            Log.d(TAG, "set empty image");
            holder.coverImageViewTile.contentImageTile = null;
            holder.coverImageViewTile.setBackgroundColor(Color.BLACK);
            if (holder.cell != null && holder.cell.getProgressBar() != null) {
                holder.cell.getProgressBar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cover width is 80% of the display width, and height keeps the first issue's image aspect
     * ratio. With a 1080 px display, imageWidth is 864; for a 600 by 800 image, imageHeight = 800
     * * 864 / 600 = 1152, multiplying before dividing. With no items the source is 1 by 1, so
     * height equals width, and a non-positive source width gives the same result.
     */
    private void setSizeCoversIfNeeded() {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        imageWidth = (int) (size.x * 0.8);
        int widthImageSource = 1;
        int imageHeightSource = 1;
        if (items != null && items.size() > 0) {
            ContentFeed feed = (ContentFeed) items.get(0);
            widthImageSource = feed.getImageWidth();
            imageHeightSource = feed.getImageHeight();
        }
        if (widthImageSource > 0) {
            imageHeight = imageHeightSource * imageWidth / widthImageSource;
        } else {
            imageHeight = imageWidth;
        }
    }
}
