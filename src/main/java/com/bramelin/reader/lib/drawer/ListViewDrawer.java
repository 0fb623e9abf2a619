/*
 * A RecyclerView that carries the GroupItem it shows, along with the context and a SliderLayout
 * passed in by its creator.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bramelin.reader.lib.model.GroupItem;

public class ListViewDrawer extends RecyclerView {

    Context context;
    SliderLayout sliderLayout;
    String groupId;
    GroupItem groupItem;

    public ListViewDrawer(Context context, SliderLayout sliderLayout, GroupItem groupItem) {
        super(context);
        this.context = context;
        this.sliderLayout = sliderLayout;
        this.groupId = groupItem.getGroupId();
        this.groupItem = groupItem;
    }

    /**
     * Reads from the current groupItem, so it follows setGroup, while the groupId field keeps the
     * value from construction.
     */
    public String getGroupId() {
        return this.groupItem.getGroupId();
    }

    public GroupItem getGroupItem() {
        return this.groupItem;
    }

    public void setGroup(GroupItem group) {
        this.groupItem = group;
    }
}
