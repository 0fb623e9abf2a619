/*
 * Supplies an animated expandable list in which each GroupItem is a group and the entries of its
 * getItems() are the children. Group rows show the group title and an up or down arrow depending
 * on whether the group is expanded. Child rows show the issue title and a cover loaded as an image
 * tile, or a black bitmap when the issue has no image. Both row kinds keep their child views in a
 * holder stored in the row's tag, and ids are plain positions.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.lib.model.ContentFeed;
import com.bramelin.reader.lib.model.ContentImage;
import com.bramelin.reader.lib.model.ContentImageTile;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.Size;
import com.bramelin.reader.lib.repository.MiscHelpers;
import com.bramelin.reader.ui.parts.ImageViewTile;

import java.util.List;

public class SideBarAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    static final String TAG = "SideBarAdapter";

    private Context context;
    private LayoutInflater inflater;
    private List<GroupItem> items;
    private List<IContent> contents = null;

    public SideBarAdapter(Context context, List<GroupItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Looks up the child in the group's own item list, so positions must be in range for both
     * lists.
     */
    @Override
    public IContent getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getItems().get(childPosition);
    }

    /**
     * Ids are only positions and shift when data moves; hasStableIds accordingly returns false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        Log.d(TAG, "Group position: " + groupPosition);
        GroupHolder holder;
        GroupItem item = getGroup(groupPosition);
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.drawer_group_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.textTitle);
            holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // Up when expanded, down when collapsed. It is set on every call because a recycled row
        // may come from a group in the other state.
        int indicationGroupResId = (isExpanded) ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
        holder.indicator.setImageResource(indicationGroupResId);
        holder.title.setText(item.getTitle());
        return convertView;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition,
                                 final boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d(TAG, "Child position: " + childPosition + " groupPosition: " + groupPosition);
        ChildHolder holder;
        // Children must be ContentFeed entries, otherwise this cast throws ClassCastException.
        final ContentFeed item = (ContentFeed) getChild(groupPosition, childPosition);
        if (convertView == null) {
            Log.d(TAG, "From holder");
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.title_sidebar);
            holder.coverImageViewTile = (com.bramelin.reader.ui.parts.ImageViewTile) convertView.findViewById(R.id.cover_img_sidebar);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // The cover's layout size is the destination; the image size is aspect-fitted into it, and
        // the matching tile is stored on the view and starts loading into it.
        ContentImage contentImage = item.getContentImage();
        if (contentImage != null && holder != null && holder.coverImageViewTile != null) {
            Log.d(TAG, "setimage ");
            Size destinationSize = new Size(holder.coverImageViewTile.getLayoutWidthPixels(), holder.coverImageViewTile.getLayoutHeightPixels());
            ContentImageTile tile = contentImage.getContentImageTileSize(MiscHelpers.GetAspectFitSize(contentImage.getSize(), destinationSize));
            holder.coverImageViewTile.contentImageTile = tile;
            tile.startLoadingWithDisplayTarget(holder.coverImageViewTile, false, 0);
        }

        // A new black ARGB_8888 bitmap of the cover's layout size is created on each bind without
        // an image; Bitmap.createBitmap throws if that width or height is not positive.
        if (contentImage == null && holder.coverImageViewTile != null) {
            Log.d(TAG, "setempty image");
            Bitmap b = Bitmap.createBitmap(holder.coverImageViewTile.getLayoutWidthPixels(), holder.coverImageViewTile.getLayoutHeightPixels(), Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLACK);
            holder.coverImageViewTile.setImageBitmap(b);
        }
        holder.title.setText(item.getTitle());
        return convertView;
    }

    /**
     * Counts the same list that getChild reads from.
     */
    @Override
    public int getRealChildrenCount(int groupPosition) {
        return items.get(groupPosition).getItems().size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Cached group row views, stored in the row's tag.
     */
    private static class GroupHolder {
        TextView title;
        ImageView indicator;
    }

    /**
     * Cached child row views, stored in the row's tag.
     */
    private static class ChildHolder {
        ImageViewTile coverImageViewTile;
        TextView title;
    }
}
