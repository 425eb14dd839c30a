/*
 * Horizontal scroll view that reports each scroll offset change to an optional ScrollCallback,
 * passing itself with the new and old offsets after the base class has handled the scroll.
 */
package com.cyrobex.tdlink.mp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.cyrobex.tdlink.mp.callback.ScrollCallback;

public class HScrollView extends HorizontalScrollView {

    private ScrollCallback scrollListener = null;

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * Passing null stops notifications.
     */
    public void setScrollViewListener(ScrollCallback scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
}
