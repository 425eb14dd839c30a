/*
 * Three-event listener in which no method takes arguments or returns a value.
 */
package com.cyrobex.tdlink.mp.callback;

public interface StatusCallback {
    void onReady();
    void onFailed();
    void onQuit();
}
