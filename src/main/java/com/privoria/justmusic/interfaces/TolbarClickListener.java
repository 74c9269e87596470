/*
 * Adds a navigation-item click to the support Toolbar's menu item click listener.
 */
package com.privoria.justmusic.interfaces;

import android.support.v7.widget.Toolbar;

public interface TolbarClickListener extends Toolbar.OnMenuItemClickListener {
    void onNavigationItemClick();
}
