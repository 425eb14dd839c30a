/*
 * Single-method callback that is handed one MeasureRecord per call.
 */
package com.cyrobex.tdlink.mp.callback;

import com.cyrobex.tdlink.mp.entity.MeasureRecord;

/**
 * Data callbacks
 * */
public interface ResultCallback {
    void onResult(MeasureRecord result);
}
