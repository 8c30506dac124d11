/*
 * Stand-in for the com.roughike:bottom-bar library, which no registry serves. A horizontal
 * LinearLayout whose tabs are its child views as the layout declares them; a tap on a tab selects
 * it and tells the listener the tab's id. Only the members the app calls are here.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener mOnTabSelectListener;
    private int mCurrentPosition = 0;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // each tab selects itself when tapped
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(position, true);
                }
            });
        }
        selectTab(mCurrentPosition, false);
    }

    /**
     * Like the library, the new listener is told the current tab at once.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mOnTabSelectListener = listener;
        if (listener != null && getChildCount() > 0) {
            listener.onTabSelected(getChildAt(mCurrentPosition).getId());
        }
    }

    /**
     * Selects the tab; the listener is told only when the selection changes.
     */
    public void selectTabAtPosition(int position) {
        selectTab(position, position != mCurrentPosition);
    }

    public View getTabAtPosition(int position) {
        return getChildAt(position);
    }

    private void selectTab(int position, boolean notify) {
        mCurrentPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (notify && mOnTabSelectListener != null) {
            mOnTabSelectListener.onTabSelected(getChildAt(position).getId());
        }
    }
}
