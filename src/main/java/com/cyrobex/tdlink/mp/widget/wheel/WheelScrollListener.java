package com.cyrobex.tdlink.mp.widget.wheel;

/**
 * Told when a wheel starts scrolling and when it has settled on a row.
 */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
