/*
 * Holds the icon and title of one popover action. When resource ids are given, they are resolved
 * through the Context; ready Drawable or CharSequence values are stored as they are.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class QuickAction
{
	public Drawable mDrawable;
	public CharSequence mTitle;
	
	/**
	 * A WeakReference lets the linked view be garbage-collected while this action still exists.
	 */
	WeakReference<View> mView;
	
	public QuickAction(Context context, int drawable, int titlePrm)
    {
		mDrawable = context.getResources().getDrawable(drawable);
		mTitle    = context.getResources().getString(titlePrm);
    }

    public QuickAction(Context context, int drawable, CharSequence title)
    {
        mDrawable = context.getResources().getDrawable(drawable);
        mTitle    = title;
    }

    public QuickAction(Context context, Drawable drawPrm, int title)
    {
        mDrawable = drawPrm;
        mTitle    = context.getResources().getString(title);
    }

    public QuickAction(Drawable drawPrm, CharSequence titlePrm)
    {
        mDrawable = drawPrm;
        mTitle    = titlePrm;
    }
}
