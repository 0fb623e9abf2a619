/*
 * Lays out exactly two children in a row against the right edge: child 1 flush right at full
 * height, child 0 directly to its left and vertically centred, with the row height taken from
 * child 1.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HeaderWithButtonLayout extends ViewGroup {

    public HeaderWithButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        View left = getChildAt(0);
        View right = getChildAt(1);
        // Child 1 spans from w minus its width to w, and child 0 ends where child 1 begins.
        int rightLeft = w - right.getMeasuredWidth();
        right.layout(rightLeft, 0, w, h);
        final int top = (h - left.getMeasuredHeight()) / 2; 
        left.layout(rightLeft - left.getMeasuredWidth(), top,  rightLeft, top + left.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int anySize = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        View left = getChildAt(0);
        left.measure(anySize, anySize);
        View right = getChildAt(1);
        right.measure(anySize, anySize);
        int rightWidth = right.getMeasuredWidth();
        int leftWidth = left.getMeasuredWidth();
        // If child 0's natural width leaves less than twice child 1's width, child 0 gets all but
        // child 1's width, else width minus two child-1 widths; e.g. width 400 and child 1 at 60:
        // a 300 px child 0 leaves 100 < 120 and becomes 340, a 200 px one leaves 200 and becomes
        // 280.
        if ((width - leftWidth) < (rightWidth * 2)) {
            left.measure(MeasureSpec.makeMeasureSpec(width - rightWidth, MeasureSpec.EXACTLY), anySize);
        } else {
            left.measure(MeasureSpec.makeMeasureSpec(width - rightWidth * 2, MeasureSpec.EXACTLY), anySize);
        }
        
        setMeasuredDimension(width, right.getMeasuredHeight());
    }
}
