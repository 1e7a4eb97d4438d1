/*
 * RelativeLayout that wraps one view, takes over the child's layout params and makes the child
 * fill it. It saves and restores only its own state, not its children's, and reports every focus
 * request as handled without passing it on to RelativeLayout.
 */
package com.norretro.modulation.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ContentWrapperLayout extends RelativeLayout {

    public static ViewGroup wrapView(View child) {
	ContentWrapperLayout l = new ContentWrapperLayout(child.getContext());
	// The wrapper takes the child's params so it sits where the child would have been, and the
	// child then fills the wrapper.
	android.view.ViewGroup.LayoutParams lp = child.getLayoutParams();
	if (lp != null) {
	    l.setLayoutParams(lp);
	}
	child.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	l.addView(child);
	return l;
    }

    public ContentWrapperLayout(Context context) {
	super(context);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	dispatchThawSelfOnly(container);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return true;
    }
}
