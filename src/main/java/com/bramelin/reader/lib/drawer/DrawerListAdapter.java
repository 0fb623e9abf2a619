/*
 * Feeds a RecyclerView with the issues of one drawer group, followed by an optional single footer
 * row that opens tag management. Positions below the item count are issue rows bound by
 * prepareGeneric, and any later position is the footer bound by prepareHeaderFooter.
 * currentSelected marks the highlighted row. A click or setCurrentSelected rebinds the old and new
 * rows, and a click also opens the issue through the hosting ReaderActivityBase's navigation
 * drawer. Item colors, thumbnail visibility and free-badge images are read once in the constructor
 * from Util and the application's dynamic config file.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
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
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.model.VarsBase;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;
import com.bramelin.reader.ui.parts.IssueListDrawerCellView;

import java.util.ArrayList;
import java.util.List;

public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private static final String TAG = "DrawerListAdapter";
	/**
	 * View-type ids returned by getItemViewType and checked in onCreateViewHolder; only the fact
	 * that they differ matters.
	 */
	public static final int TYPE_ITEM = 333;
	public static final int TYPE_FOOTER = 222;
	LayoutInflater mInflater;
	/**
	 * When set, it is handed to every item holder as it is bound.
	 */
	View header = null;
	/**
	 * Adapter position of the highlighted issue row; it stays -1 until a row is clicked or
	 * setCurrentSelected is called.
	 */
	int currentSelected = -1;
	Boolean showIssueThumbnails = true;
	DynamicImage freeIssueBadgeSelected = null;
	DynamicImage freeIssueBadgeUnselected = null;
	Boolean showFreeIssueBadge = false;
	List<IContent> items ;
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	/**
	 * Holds at most the single footer view below, so its size (0 or 1) is the footer count used by
	 * getItemCount.
	 */
	List<View> footers = new ArrayList<>();
	/**
	 * Placeholder whose identity is used only to stop footers from growing past one entry.
	 */
	View footer ;
	Context context;
	GroupItem groupItem;
	ReaderLibApplicationBase app;
	int selectedItemColor, unselectedItemColor;
	int selectedItemBackgroundColor, unselectedItemBackgroundColor;

	/**
	 * context must be a ReaderActivityBase, because both click listeners cast it to reach the
	 * navigation drawer.
	 */
	public DrawerListAdapter(Context context, List<IContent> items)
	{
		// Copying the list means later changes to the caller's list reach the adapter only through
		// setItems.
		this.items = new ArrayList<>(items);
		this.context = context;
		footer = new View(context);
		app = ReaderLibApplicationBase.getInstance();
		selectedItemColor = Util.getTextItemColor(true);
		unselectedItemColor = Util.getTextItemColor(false);
		selectedItemBackgroundColor = Util.getBackgroundItemColor(true);
		unselectedItemBackgroundColor = Util.getBackgroundItemColor(false);
		showIssueThumbnails = Util.getShowIssueThumbnails();
		// CMS badge images are looked up only when the dynamic config is enabled and valid. A
		// missing key leaves its field null, and highlightItem then falls back to the bundled free
		// drawable.
		if(VarsBase.useDynamicConfigFile)
		{
			if( app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
			{
				if(app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeSelected"))
				{
					this.freeIssueBadgeSelected = app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeSelected");
				}
				if(app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeUnselected"))
				{
					this.freeIssueBadgeUnselected = app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeUnselected");
				}
			}
		}

		this.showFreeIssueBadge = Util.isFreeIssueBadgesShown();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == TYPE_ITEM)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
			DrawerListItemHolder viewHolder = new DrawerListItemHolder(view);
			viewHolder.background.setTag(viewHolder);
			viewHolder.background.setOnClickListener(clickListener);
			return viewHolder;
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_drawer_manage_button,  parent, false);
			HeaderFooterViewHolder viewHolder = new HeaderFooterViewHolder(view);
			viewHolder.viewGroup.setOnClickListener(manageTagsListener);
			// groupItem must already have been set by addFooter, otherwise creating a footer
			// holder dereferences null.
			viewHolder.viewGroup.setTag(R.string.drawer_group_id_string, groupItem.getGroupId());
			return viewHolder;
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The holder was stored as the background's tag when it was created, so one shared
			// listener can serve every row.
			DrawerListItemHolder numberRowHolder = (DrawerListItemHolder) v.getTag();
			int pos = numberRowHolder.getAdapterPosition();
			// NO_POSITION occurs while a row is being removed or before layout has caught up; the
			// click is ignored then.
			if (pos == RecyclerView.NO_POSITION)
			{
				return;
			}
			ContentFeed issue = (ContentFeed) items.get(pos);
			app.currentSelectedIssue = issue;
			// The old row is notified before currentSelected changes, so its rebind draws it
			// unselected; the new row is then rebound as selected.
			DrawerListAdapter.this.notifyItemChanged(currentSelected);
			currentSelected = pos;
			notifyItemChanged(currentSelected);
			// Reuses the group id of the application's current click holder, which must be
			// non-null; only the position is new.
			ClickHolder clickHolder = ((ReaderActivityBase) context).getClickHolderInstance(pos, 0L, app.clickHolder.getGroupId(), 0, 0);
			((ReaderActivityBase) context).getNavigationDrawer().openSelectedIssue(issue, clickHolder);
		}
	};

	View.OnClickListener manageTagsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String id = (String)v.getTag(R.string.drawer_group_id_string);
			((ReaderActivityBase) context).getNavigationDrawer().openManageTags(id);
		}
	};

	@Override
	public int getItemViewType(int position)
	{
		// Any position at or past the item count is the footer; with 4 items and a footer,
		// position 4 is the footer.
		if (position >= items.size())
		{
			return TYPE_FOOTER;
		}
		return TYPE_ITEM;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (position >= items.size())
		{
			prepareHeaderFooter((HeaderFooterViewHolder) holder);
		}
		else
		{
			DrawerListItemHolder itemHolder = (DrawerListItemHolder) holder;
			prepareGeneric(itemHolder, position);
		}
	}

	private void addTagsManageItem()
	{

	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it does not accept, so the CMS
	 * color values must be valid color strings.
	 */
	private void prepareHeaderFooter(final HeaderFooterViewHolder h)
	{

		if(VarsBase.useDynamicConfigFile)
		{
			if( app.dynamicConfigFile != null && app.dynamicConfigFile.isValid())
			{
				if(app.dynamicConfigFile.getStringList().containsKey("manageMyTags"))
				{
					h.manage_my_tags.setText(app.dynamicConfigFile.getStringList().get("manageMyTags"));
				}
				if(app.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemBackgroundUnselected"))
				{
					h.manage_my_tags.setBackgroundColor(Color.parseColor(app.dynamicConfigFile.getColorsList().get("leftSideMenuItemBackgroundUnselected")));
				}
				if(app.dynamicConfigFile.getColorsList().containsKey("leftSideMenuItemTextColorUnselected"))
				{
					h.manage_my_tags.setTextColor(Color.parseColor(app.dynamicConfigFile.getColorsList().get("leftSideMenuItemTextColorUnselected")));
				}
			}
		}

		// The tag is refreshed on every bind, so a recycled footer follows the groupItem from the
		// latest addFooter call, which manageTagsListener then reads.
		h.viewGroup.setTag(R.string.drawer_group_id_string, groupItem.getGroupId());
		Util.setFontsForItem(h.manage_my_tags);
	}

	private void prepareGeneric(DrawerListItemHolder h, final int i)
	{
		ContentFeed issue = (ContentFeed) items.get(i);
		// Clears the recycled row's previous cover so it doesn't show while the new tile loads.
		h.coverImageViewTile.setImageDrawable(null);
		h.cell.issueFeed = issue;
		h.cell.context = context;
		if(header != null)
		{
			h.header = header;
		}

		initCover(h, issue);
		selectedItems.get(i, false);
		highlightItem(i, h, issue);
		// Removes the literal "TES |" wherever it occurs; "TES | Spring" becomes " Spring", with
		// the leading space kept.
		h.title.setText(issue.getTitle().replace("TES |", ""));

	}

	private void highlightItem(final int i, final DrawerListItemHolder h, final ContentFeed issue)
	{
		// Selection is tracked by adapter position, not by issue, so the row at currentSelected is
		// the one drawn selected.
		Util.setFontsForItem(h.title);
		//when app is opened or issue is selected then highlighted selected item.
		if ((i == currentSelected))
		{
			h.title.setTextColor(selectedItemColor);
			h.background.setBackgroundColor(selectedItemBackgroundColor);
			h.background.setSelected(true);
			// A badge needs both the global switch read from Util and the per-issue check in the
			// application.
			if (showFreeIssueBadge && app.showIssueBadges(issue))
			{
				if(freeIssueBadgeSelected != null)
				{
					freeIssueBadgeSelected.loadImage(h.free);
				}

				if (h.free != null)
				{
					//if there is no image for custom then free.png image
					// will be shown instead from local.(for this case the image will be not ok/good sized)
					if(freeIssueBadgeSelected == null)
					{
						h.free.setImageResource(R.drawable.free);
					}
					h.free.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (h.free != null)
				{
					h.free.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			h.title.setTextColor(unselectedItemColor);
			h.background.setBackgroundColor(unselectedItemBackgroundColor);
			// Unselected rows use the unselected CMS badge, or the bundled drawable when none was
			// configured.
			if (showFreeIssueBadge && app.showIssueBadges(issue))
			{

				if(freeIssueBadgeUnselected != null)
				{
					freeIssueBadgeUnselected.loadImage(h.free);
				}

				if (h.free != null)
				{
					if(freeIssueBadgeUnselected != null)
					{
						h.free.setVisibility(View.VISIBLE);
					}
					else
					{
						//if there is no image for custom then free.png image --
						// will be shown instead from local.(for this case the image will be not ok/good sized)
						h.free.setImageResource(R.drawable.free);
						h.free.setVisibility(View.VISIBLE);
					}

				}
			}
			else
			{
				if (h.free != null)
				{
					h.free.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public void initCover(final DrawerListItemHolder h, ContentFeed feed)
	{
		// With thumbnails off nothing is loaded, and the holder has already hidden the cover view.
		if(showIssueThumbnails)
		{
			ContentImage contentImage = feed.getContentImage();
			if (contentImage != null && h != null && h.coverImageViewTile != null)
			{
				// The tile is chosen for the aspect-fit size of the image inside the view's layout
				// pixels. The view records the tile before loading starts.
				Size size = new Size(h.coverImageViewTile.getLayoutWidthPixels(), h.coverImageViewTile.getLayoutHeightPixels());
				ContentImageTile contentImageTile = contentImage.getContentImageTileSize(MiscHelpers.GetAspectFitSize(contentImage.getSize(), size));
				h.coverImageViewTile.contentImageTile = contentImageTile;
				contentImageTile.startLoadingWithDisplayTarget(h.coverImageViewTile, false, 0);
			}

			// Without an image, the tile reference is dropped and the cover area is painted black.
			if (contentImage == null && h.coverImageViewTile != null)
			{
				Log.d(TAG, "set empty image");
				h.coverImageViewTile.contentImageTile = null;
				h.coverImageViewTile.setBackgroundColor(Color.BLACK);
			}
		}
	}

	public void setCurrentSelected(int index)
	{
		// Same order as the click path: rebind the old row, move the index, then rebind the new
		// row.
		notifyItemChanged(currentSelected);
		currentSelected = index;
		notifyItemChanged(currentSelected);
	}

	public View getHeader()
	{
		return header;
	}

	public void setHeader(View header)
	{
		this.header = header;
	}

	@Override
	public int getItemCount()
	{
		// footers holds at most one view, so the count is the items plus 0 or 1.
		return (items.size() + (footers.size()));
	}

	/**
	 * Non-static so it can read showIssueThumbnails. GONE takes the cover out of the layout
	 * instead of leaving an empty gap.
	 */
	public class DrawerListItemHolder extends RecyclerView.ViewHolder
	{
		protected TextView title;
		protected ImageView free;
		protected ImageViewTile coverImageViewTile;
		protected IssueListDrawerCellView cell;
		protected ViewGroup background;
		protected View header;

		public DrawerListItemHolder(final View itemView)
		{
			super(itemView);
			final ViewGroup background = (ViewGroup) itemView.findViewById(R.id.item_background_sidebar);
			final IssueListDrawerCellView leftBorder = (IssueListDrawerCellView) itemView.findViewById(R.id.drawer_place_for_indicator);
			background.setClickable(true);
			this.cell = leftBorder;
			this.background = background;
			this.title = (TextView) itemView.findViewById(R.id.title_sidebar);
			this.free = (ImageView) itemView.findViewById(R.id.drawer_issue_free);
			this.coverImageViewTile = (ImageViewTile) itemView.findViewById(R.id.cover_img_sidebar);
			if (! showIssueThumbnails)
			{
				coverImageViewTile.setVisibility(View.GONE);
			}
		}
	}

	public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder
	{
		TextView manage_my_tags;
		View viewGroup;
		public HeaderFooterViewHolder(View itemView)
		{
			super(itemView);
			viewGroup = itemView;
			this.manage_my_tags = (TextView) itemView.findViewById(R.id.tags_manage_info_txt);
		}
	}

	/**
	 * Copies the list and rebinds everything, since every item position and the footer index may
	 * shift.
	 */
	public void setItems(List<IContent> list)
	{
		items = new ArrayList<>(list);
		notifyDataSetChanged();
	}

	/**
	 * Each call replaces groupItem, but only the first adds a row; with 5 items the footer is
	 * inserted at position 5. Later calls rely on the next bind to retag the footer.
	 */
	public void addFooter(GroupItem g)
	{
		groupItem = g;
		if (!footers.contains(footer))
		{
			footers.add(footer);
			notifyItemInserted(items.size() + (footers.size() - 1));
		}
	}

	/**
	 * The argument is not used. The footer sits right after the items, so position items.size() is
	 * reported removed.
	 */
	public void removeFooter(GroupItem groupItem)
	{
		footers.clear();
		notifyItemRemoved(items.size());
	}

	/**
	 * Only the item range is reported removed, so a footer stays and moves to position 0. Nothing
	 * is notified when the list is already empty.
	 */
	public void clearItems()
	{
		if(items != null)
		{
			int size = items.size();
			if(size > 0)
			{
				items.clear();
				notifyItemRangeRemoved(0, size);
			}
		}
	}
}
