/*
 * Builds the rows of a drawer list of groups, one row per GroupItem, each with a title, a
 * background, an indicator image and an optional free badge. The constructor reads the default
 * selected and unselected text and background colours and the optional badge images once. getView
 * inflates or recycles a row, sets its title and hands it to hightlight. hightlight paints the row
 * as selected or unselected by comparing the item's group id with selectedGroup. setSelectedGroup
 * only stores the id, so rows show a new selection the next time getView runs for them.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.helper.Util;
import com.bramelin.reader.lib.model.DynamicImage;
import com.bramelin.reader.lib.model.GroupItem;
import com.bramelin.reader.lib.model.VarsBase;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {
    private static final String TAG = "GroupListAdapter";
    Context context;

    List<GroupItem> items = new ArrayList<>();
    ReaderLibApplicationBase readerLibApp;

    /**
     * Compared with each item's getGroupId() by equals in hightlight to decide which row is
     * painted as selected.
     */
    String selectedGroup = "";
    int selectedPosition;
    /**
     * Default colours read once in the constructor; they are used when CMS colours are off or when
     * the item's own colour value is 0.
     */
    int selectedItemColor;
    int unselectedItemColor;
    int selectedItemBackgroundColor;
    int unselectedItemBackgroundColor;

    /**
     * Badge images from the dynamic config. They stay null when the config is off, invalid or
     * lacks the key, and then R.drawable.free is drawn instead.
     */
    DynamicImage freeIssueBadgeSelected = null;
    DynamicImage freeIssueBadgeUnselected = null;
    /**
     * Global badge switch read once; while it is false, no row's badge view is made visible.
     */
    Boolean isFreeBagesShown = false;

    public GroupListAdapter(Context context, List<GroupItem> items) {
        super();
        this.items = items;
        this.context = context;
        this.readerLibApp = ReaderLibApplicationBase.getInstance();

        // Colours are fetched once per adapter, so later changes behind Util do not reach rows
        // already served by this instance.
        selectedItemColor = Util.getTextGroupColor(true);
        unselectedItemColor = Util.getTextGroupColor(false);
        selectedItemBackgroundColor = Util.getBackgroundGroupColor(true);
        unselectedItemBackgroundColor = Util.getBackgroundGroupColor(false);

        // Each badge image is looked up under its own key, so one may be set while the other stays
        // null.
        if(VarsBase.useDynamicConfigFile) {
            if (this.readerLibApp.dynamicConfigFile != null && this.readerLibApp.dynamicConfigFile.isValid()) {
                if (this.readerLibApp.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeSelected")) {
                    freeIssueBadgeSelected = this.readerLibApp.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeSelected");
                }
                if (this.readerLibApp.dynamicConfigFile.getImages().containsKey("leftsideMenuFreeGroupBadgeUnselected")) {
                    freeIssueBadgeUnselected = this.readerLibApp.dynamicConfigFile.getImages().get("leftsideMenuFreeGroupBadgeUnselected");
                }
            }
        }
        isFreeBagesShown = Util.isFreeIssueBadgesShown();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. A field is
     * null if the layout lacks that view, which is why hightlight checks each one.
     */
    private static class GroupHolder {
        TextView title;
        ViewGroup background;
        ImageView indicator;
        ImageView free;
    }

    /**
     * Paints a row whose holder is already stored in its tag. Both branches set text colour,
     * background, indicator and badge visibility, so a recycled row never keeps the previous
     * item's look. A CMS colour of 0 counts as unset and falls back to the adapter default. For
     * example, with CMS colours on and getSelectedBgColor() returning 0, the selected background
     * becomes selectedItemBackgroundColor.
     */
    private void hightlight(View view, GroupItem item) {
        GroupHolder groupHolder = (GroupHolder) view.getTag();

        if (item.getGroupId().equals(selectedGroup)) {
            if (groupHolder.title != null) {
                if(Util.isGroupColorFromCMS()) {
                    if(item.getSelectedFontColor() != 0) {
                        groupHolder.title.setTextColor(item.getSelectedFontColor());
                    } else {
                        groupHolder.title.setTextColor(selectedItemColor);
                    }
                } else {
                    groupHolder.title.setTextColor(selectedItemColor);
                }
            }
            if (groupHolder.background != null) {
                if(Util.isGroupColorFromCMS()) {
                    if(item.getSelectedBgColor() != 0) {
                        groupHolder.background.setBackgroundColor(item.getSelectedBgColor());
                    } else {
                        groupHolder.background.setBackgroundColor(selectedItemBackgroundColor);
                    }
                } else {
                    groupHolder.background.setBackgroundColor(selectedItemBackgroundColor);
                }
            }

            // The indicator gets the same arguments in both states, so selection does not change
            // it here.
            Util.setProperIndicatorSrc(groupHolder.indicator, item, false, null);

            // The badge shows only when the row has a badge view, badges are enabled globally and
            // the item asks for one. Otherwise it is made INVISIBLE, which keeps its layout space
            // so titles stay aligned.
            if (groupHolder.free != null && isFreeBagesShown && item.getShowFreeBadge()) {
                if (freeIssueBadgeSelected != null && groupHolder.free != null) {
                    freeIssueBadgeSelected.loadImage(groupHolder.free);
                } else {
                    groupHolder.free.setImageResource(R.drawable.free);
                }
                groupHolder.free.setVisibility(View.VISIBLE);
            } else if (groupHolder.free != null) {
                groupHolder.free.setVisibility(View.INVISIBLE);
            }

        } else {
            // Unselected rows take their CMS background from getColor() rather than from a
            // separate unselected background value.
            if(groupHolder.background != null) {
                if(Util.isGroupColorFromCMS()) {
                    if (item.getColor() != 0) {
                        groupHolder.background.setBackgroundColor(item.getColor());
                    } else {
                        groupHolder.background.setBackgroundColor(unselectedItemBackgroundColor);
                    }
                } else {
                    groupHolder.background.setBackgroundColor(unselectedItemBackgroundColor);
                }
            }
            if(groupHolder.title != null) {
                if(Util.isGroupColorFromCMS()) {
                    if(item.getUnSelectedFontColor() != 0) {
                        groupHolder.title.setTextColor(item.getUnSelectedFontColor());
                    } else {
                        groupHolder.title.setTextColor(unselectedItemColor);
                    }
                } else {
                    groupHolder.title.setTextColor(unselectedItemColor);
                }
            }
            Util.setProperIndicatorSrc(groupHolder.indicator, item, false, null);
            if (groupHolder.free != null && isFreeBagesShown && item.getShowFreeBadge()) {
                if (freeIssueBadgeUnselected != null && groupHolder.free != null) {
                    freeIssueBadgeUnselected.loadImage(groupHolder.free);
                } else {
                    groupHolder.free.setImageResource(R.drawable.free);
                }
                groupHolder.free.setVisibility(View.VISIBLE);
            } else if (groupHolder.free != null) {
                groupHolder.free.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses convertView and its tagged holder when given. Otherwise it inflates
     * drawer_list_header, fills a new holder and applies the group fonts once per inflated row.
     * The title is set on every call, and the tag must be in place before hightlight, which reads
     * the holder from it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        GroupItem item = (GroupItem) getItem(position);
        GroupHolder groupHolder = null;

        if (view == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupHolder = new GroupHolder();
            view = li.inflate(R.layout.drawer_list_header, parent, false);
            groupHolder.title = (TextView) view.findViewById(R.id.title_header_sidebar);
            groupHolder.background = (ViewGroup) view.findViewById(R.id.drawer_header_for_event);
            groupHolder.indicator = (ImageView) view.findViewById(R.id.header_navigation_image);
            groupHolder.free = (ImageView) view.findViewById(R.id.drawer_group_free);
            Util.setFontsForGroup(groupHolder.title);
            view.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) view.getTag();
        }
        groupHolder.title.setText(item.getTitle());
        view.setTag(groupHolder);
        hightlight(view, item);
        return view;
    }

    /**
     * Stores the id only; nothing is redrawn here.
     */
    public void setSelectedGroup(String selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
