/*
 * Horizontal scrolling tab strip. addTabItem inflates a TabBarItem into an inner LinearLayout
 * found by id, and each item's click marks it as the only selected item and reports its index and
 * key to the registered TabBarListener. Items live both in that layout and in an internal list,
 * whose order gives the reported index.
 */
package com.bramelin.reader.ui.parts.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bramelin.reader.application.R;

import java.util.ArrayList;

public class TabBar extends HorizontalScrollView {

	private Context _ctx;
	// Views
	private LinearLayout _contentContainer;
	// Values
	private ArrayList<TabBarItem> _items = new ArrayList<TabBarItem>();
	public TabBarItem _selectedItem;
	private TabBarListener _tabBarListener;

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_ctx = context;
	}

	/**
	 * Does nothing when the inner container cannot be found; a pressedColor of 0 keeps the item's
	 * layout colour.
	 */
	public void addTabItem(String title, String itemKey, int pressedColor) {
		if (getContentContainer() != null) {
			TabBarItem item = (TabBarItem)LayoutInflater.from(_ctx).inflate(R.layout.tabbar_item, this, false);
			item.setText(title);
			item.setItemKey(itemKey);
			if (pressedColor != 0) item.setColor(pressedColor);
			item.setTabBarItemListener(new TabBarItem.TabBarItemListener() {
				@Override
				public void onTabBarItemSelected(TabBarItem item) {
					setSelectedItem(item);
					if (_tabBarListener != null) {
						// The index is the item's position in _items, so the third item added
						// reports 2.
						_tabBarListener.onItemSelected(_items.indexOf(item), item.getItemKey());
					}
				}
			});
			getContentContainer().addView(item);
			_items.add(item);
		}
	}

	public void clearItems() {
		for (TabBarItem item : _items) {
			if (getContentContainer() != null) getContentContainer().removeView(item);
		}
		_items.clear();
	}

	/**
	 * Looked up on first use and cached once found.
	 */
	protected LinearLayout getContentContainer() {
		if (_contentContainer == null) {
			_contentContainer = (LinearLayout)findViewById(R.string.issueListTable_tabBarContentId);
		}
		return _contentContainer;
	}

	public void setSelectedItem(TabBarItem item) {
		_selectedItem = item;
		for (TabBarItem tabBarItem : _items) {
			tabBarItem.setSelected(tabBarItem == item ? true : false);
		}
	}

	/**
	 * Throws for an index outside the item list, as ArrayList.get does.
	 */
	public void setSelectedItemAtIndex(int itemIndex) {
		setSelectedItem(_items.get(itemIndex));
	}

	public void setTabBarListener(TabBarListener tabBarListener) {
		_tabBarListener = tabBarListener;
	}
}
