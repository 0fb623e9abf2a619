/*
 * GridView subclass that adds nothing beyond the two standard constructors, so layouts can
 * reference it by this name.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class IssueListTable_GridView extends GridView {

	public IssueListTable_GridView(Context context) {
		super(context);
	}
	
	public IssueListTable_GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
