/*
 * Adapter that fills a drawer list with one row per issue, showing its title, an optional cover
 * thumbnail and an optional free-issue badge, with the row at the selected position drawn in its
 * own colors. Colors, the thumbnail flag and the badge flag are read once in the constructor, and
 * badge images come from the dynamic config when it is enabled and valid. getView inflates a row
 * or reuses a recycled one through the ChildHolder tag, then rebinds the feed, loads the cover via
 * initCover and applies colors and badge via highlightItem. Every item is cast to ContentFeed, so
 * the list must hold only feeds.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.bramelin.reader.ui.parts.IssueListDrawerCellView;

import java.util.List;

public class SlideLayoutAdapter extends BaseAdapter {
	static final String TAG = "SlideLayoutAdapter";

	Context context;
	View header = null;
	
	List<IContent> items;
	
	/**
	 * -1 matches no row because positions start at 0, so nothing is highlighted until
	 * setCurrentSelected is called.
	 */
	int currentSelected = -1;

	LayoutInflater mInflater;

	int selectedItemColor;
	int unselectedItemColor;
	
	int selectedItemBackgroundColor;
	int unselectedItemBackgroundColor;
	
	/**
	 * The default true is always replaced by Util.getShowIssueThumbnails() in the constructor.
	 */
	Boolean showIssueThumbnails = true;
	
	ReaderLibApplicationBase app;
	
	DynamicImage freeIssueBadgeSelected = null;   /*!< reference to free issue badge for selected cells (if dynamic image is enabled) */
	DynamicImage freeIssueBadgeUnselected = null; /*!< reference to free issue badge for unselected cells (if dynamic image is enabled) */
	
	Boolean showFreeIssueBadge = false; /*!< helper variable to make operations faster */

	public SlideLayoutAdapter(Context context, List<IContent> items) {
		this.items = items;
		this.context = context;

		selectedItemColor = Util.getTextItemColor(true);
		unselectedItemColor = Util.getTextItemColor(false);
		selectedItemBackgroundColor = Util.getBackgroundItemColor(true);
		unselectedItemBackgroundColor = Util.getBackgroundItemColor(false);
		showIssueThumbnails = Util.getShowIssueThumbnails();

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		app = ReaderLibApplicationBase.getInstance();
		
		// Badge images are looked up only when the dynamic config is enabled and valid; otherwise
		// both stay null and highlightItem falls back to R.drawable.free.
		if(VarsBase.useDynamicConfigFile == true) {
			if(app.dynamicConfigFile != null && app.dynamicConfigFile.isValid()) {
				if(app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeSelected"))
					freeIssueBadgeSelected = app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeSelected");
				
				if(app.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeIssueBadgeUnselected"))
					freeIssueBadgeUnselected = app.dynamicConfigFile.getImages().get("leftsideMenuFreeIssueBadgeUnselected");				
			}
		}
		
		showFreeIssueBadge = Util.isFreeIssueBadgesShown();
	}

	/**
	 * Caches the row's child views and is stored as the row tag, so a recycled row is rebound
	 * without calling findViewById again.
	 */
	public static class ChildHolder {
		ViewGroup background;
		TextView title;
		IssueListDrawerCellView cell;
		ImageViewTile coverImageViewTile;
		ImageView free;
		/**
		 * Filled only for rows created while a header is set; rows inflated earlier keep null.
		 */
		public View header;
	}

	/**
	 * Updates drawer item, sets color for issue name (depending on the fact if
	 * issue is selected or not - each case has its own color), sets highlight
	 * effect for row.
	 * 
	 * @param position
	 *            this parameter is row number
	 * @param holder
	 *            holder of the row's views
	 * @param feed
	 *            issue shown in the row
	 */
	private void highlightItem(int position, ChildHolder holder, ContentFeed feed) {
		Util.setFontsForItem(holder.title);

		/*
		 * compare items if that is current item, set item background and color
		 * otherwise set colors for unselected
		 */
		if (position == currentSelected) {
			holder.title.setTextColor(selectedItemColor);
			holder.background.setBackgroundColor(selectedItemBackgroundColor);
			// The badge shows only when the flag is on and the app reports the feed free for the
			// current user; a configured dynamic image is used, else the bundled drawable, and
			// INVISIBLE keeps the badge's space in the layout.
			if(showFreeIssueBadge && app.isIssueFreeForCurrentUser(feed)) {
				if(freeIssueBadgeSelected != null)
					freeIssueBadgeSelected.loadImage(holder.free);
				if(holder.free != null) {
					if(freeIssueBadgeSelected == null)
						holder.free.setImageResource(R.drawable.free);
					holder.free.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.free != null)
					holder.free.setVisibility(View.INVISIBLE);
			}
		} else {
			// Mirrors the selected branch with the unselected colors and badge image.
			holder.title.setTextColor(unselectedItemColor);
			holder.background.setBackgroundColor(unselectedItemBackgroundColor);
			if(showFreeIssueBadge && app.isIssueFreeForCurrentUser(feed)) {
				if(freeIssueBadgeUnselected != null)
					freeIssueBadgeUnselected.loadImage(holder.free);			
				if (holder.free != null) {
					if(freeIssueBadgeUnselected == null)
						holder.free.setImageResource(R.drawable.free);
					holder.free.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.free != null)
					holder.free.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * @return {@link View} which is top of the issue list - acts like list
	 *         header
	 */
	public View getHeader() {
		return this.header;
	}

	@Override
	public IContent getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids do not follow an item after setItems changes the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ChildHolder holder = null;
		// A non-ContentFeed item here throws ClassCastException.
		ContentFeed item = (ContentFeed) getItem(position);
		
		// Timing serves only the debug log at the end of this method.
		long startTime = System.nanoTime();
			
		if (rowView == null) {
			holder = new ChildHolder();
			rowView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
			ViewGroup background = (ViewGroup) rowView.findViewById(R.id.item_background_sidebar);
			IssueListDrawerCellView cell = (IssueListDrawerCellView) rowView.findViewById(R.id.drawer_place_for_indicator);
			// The cell gets the feed and context before the row is first bound.
			cell.issueFeed = item;
			cell.context = context;
			holder.cell = cell;
			
			holder.background = background;
			holder.title = (TextView) rowView.findViewById(R.id.title_sidebar);
			holder.free = (ImageView) rowView.findViewById(R.id.drawer_issue_free);
			holder.coverImageViewTile = (ImageViewTile) rowView.findViewById(R.id.cover_img_sidebar);
			// GONE removes the cover from the layout; since the flag never changes after
			// construction, recycled rows keep this state.
			if (!showIssueThumbnails) {
				holder.coverImageViewTile.setVisibility(View.GONE);
			}
			/* if header was set from outside then this list must add header manually */
			if (header != null) {
				holder.header = this.header;
			}
	
			rowView.setTag(holder);
			
			((ReaderActivityBase)context).attachCacheIssueStatusListenerr(cell);
			
		} else {
			holder = (ChildHolder) rowView.getTag();
		}

		// Needed because a recycled cell still points at the feed of the row it showed before.
		holder.cell.issueFeed = item;
		initCover(holder, item);

		highlightItem(position, holder, item);
		// Removes every occurrence of the literal "TES |" from the title before display.
		holder.title.setText(item.getTitle().replace("TES |", ""));
		
		long l = System.nanoTime() - startTime;
		// Converts nanoseconds to seconds, e.g. 2,500,000 ns gives 0.0025, logged as "0.002500".
		double seconds = (double)l/1000000000.0;
		Log.d(TAG,String.format("Time in seconds: %.6f on list adapter", seconds));
		
		return rowView;
	}
	
	public void initCover(ChildHolder holder, ContentFeed item){
		// With thumbnails off the cover view is left untouched, as it is already GONE.
		if(!showIssueThumbnails){
			return;
		}
		
		ContentImage img =  item.getContentImage();
		
		if (img != null && holder != null && holder.coverImageViewTile != null) {
			// The box is the view's layout size in pixels; the tile is picked from the size
			// MiscHelpers.GetAspectFitSize returns for the image size and this box.
			Size sizeToFit = new Size(holder.coverImageViewTile.getLayoutWidthPixels(),holder.coverImageViewTile.getLayoutHeightPixels());
			ContentImageTile imgTile = img.getContentImageTileSize(MiscHelpers.GetAspectFitSize(img.getSize(), sizeToFit));
			// The tile is stored on the view before loading starts, so the view refers to the tile
			// it is waiting for.
			holder.coverImageViewTile.contentImageTile = imgTile;
			imgTile.startLoadingWithDisplayTarget(holder.coverImageViewTile, false, 0);						
		}
		
		// Without an image the tile and drawable are cleared and the background set black, so a
		// recycled row does not keep the previous cover.
		if(img == null && holder.coverImageViewTile != null){
			Log.d(TAG, "set empty image");
			holder.coverImageViewTile.contentImageTile = null;
			holder.coverImageViewTile.setImageDrawable(null);
			holder.coverImageViewTile.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Does not call notifyDataSetChanged, so colors change only when the caller refreshes the
	 * list.
	 */
	public void setCurrentSelected(int position) {
		this.currentSelected = position;
	}

	/**
	 * @param view
	 *            set this view as header for ListView
	 */
	public void setHeader(View view) {
		this.header = view;
	}

	/**
	 * Replaces the list reference; getCount and getItem read the new list, but the view refreshes
	 * only when the caller notifies the adapter.
	 */
	public void setItems(List<IContent> items) {
		this.items = items;
	}

}
