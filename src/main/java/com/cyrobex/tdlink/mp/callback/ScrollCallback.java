/*
 * Callback given the scrolled View, its x and y offsets, and a new and an old state value.
 */
package com.cyrobex.tdlink.mp.callback;

import android.view.View;

public interface ScrollCallback {
    void onScrolled(View view, int xOffset, int yOffset, int newState, int oldState);
}
