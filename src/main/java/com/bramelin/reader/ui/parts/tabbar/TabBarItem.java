/*
 * A tab shown as two overlapping text views, one for the selected look and one for the unselected
 * look, located by id after inflation. setSelected makes exactly one of them visible, setText
 * writes to both, and setColor tints only the unselected one. A click forwards the item to its
 * listener, which TabBar uses to run selection.
 */
package com.bramelin.reader.ui.parts.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bramelin.reader.application.R;

public class TabBarItem extends FrameLayout implements View.OnClickListener {

	public interface TabBarItemListener {
		public void onTabBarItemSelected(TabBarItem item);
	}

	private TextView txtUnselected;
	private TextView txtSelected;
	private TabBarItemListener _tabBarItemListener = null;
	private String _itemKey = null;

	/**
	 * Built without a layout, the text views stay null, so text and colour calls have no effect
	 * and selection changes only the frame's own state.
	 */
	public TabBarItem(Context context) {
		super(context);
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
		 this.setOnClickListener(this);
	}

	public TabBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnClickListener(this);
	}

	public String getItemKey() {
		return _itemKey;
	}

	@Override
	public void onClick(View view) {
		// The listener runs before the pressed state is set, so TabBar's selection pass has
		// already finished at that point.
		if (_tabBarItemListener != null) {
			_tabBarItemListener.onTabBarItemSelected(this);
		}
		this.setPressed(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		txtUnselected = (TextView)this.findViewById(R.string.issueListTable_tabBarItem_UnselectedTxtId);
		txtSelected = (TextView)this.findViewById(R.string.issueListTable_tabBarItem_SelectedTxtId);
	}

	public void setColor(int color) {
		if (txtUnselected != null) {
			txtUnselected.setBackgroundColor(color);
		}
	}

	public void setItemKey(String itemKey) {
		_itemKey = itemKey;
	}


	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Both views are required; if either is missing, only the frame's own selected state
		// changes.
		if (txtSelected != null && txtUnselected != null) {
			txtSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			txtUnselected.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void setTabBarItemListener(TabBarItemListener tabBarItemListener) {
		_tabBarItemListener = tabBarItemListener;
	}

	public void setText(String text) {
		if (txtUnselected != null) {
			txtUnselected.setText(text);
		}
		if (txtSelected != null) {
			txtSelected.setText(text);
		}
	}
}
