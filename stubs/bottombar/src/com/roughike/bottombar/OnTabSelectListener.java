/*
 * Stand-in for the com.roughike:bottom-bar library, which no registry serves: the listener that
 * BottomBar calls with the id of the selected tab.
 */
package com.roughike.bottombar;

import androidx.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
