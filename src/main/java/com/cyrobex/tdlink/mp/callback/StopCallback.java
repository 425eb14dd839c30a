/*
 * No-argument callback with no result, invoked through onStop.
 */
package com.cyrobex.tdlink.mp.callback;

public interface StopCallback {
    void onStop();
}
