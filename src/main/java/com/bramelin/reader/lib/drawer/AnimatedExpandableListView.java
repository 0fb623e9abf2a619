/*
 * An ExpandableListView for the sidebar whose adapter base class passes the standard child
 * callbacks straight to getRealChildView and getRealChildrenCount. Subclasses implement only the
 * "real" pair, and the list always takes its child rows from them.
 */
package com.bramelin.reader.lib.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView for the sidebar. Its adapters give their child rows through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    /**
     * Adapter whose child rows come from getRealChildView / getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * The standard overrides are final, so a subclass cannot bypass the real methods by
         * overriding getChildView or getChildrenCount.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
