/*
 * No-argument callback with no result, invoked through onStart.
 */
package com.cyrobex.tdlink.mp.callback;

public interface StartCallback {
    void onStart();
}
