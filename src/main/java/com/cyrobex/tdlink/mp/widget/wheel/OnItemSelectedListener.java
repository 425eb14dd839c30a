package com.cyrobex.tdlink.mp.widget.wheel;

/**
 * Told when a row of a wheel is tapped; the wheel has already moved to that row.
 */
public interface OnItemSelectedListener {
    void onItemSelected(WheelView wheel, int index);
}
