/*
 * No-argument callback with no result, invoked through onRefresh.
 */
package com.cyrobex.tdlink.mp.callback;

public interface RefreshCallback {
    void onRefresh();
}
