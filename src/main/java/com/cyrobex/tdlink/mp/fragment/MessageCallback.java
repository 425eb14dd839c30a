/*
 * Callback that hands a single text message to its implementer.
 */
package com.cyrobex.tdlink.mp.fragment;

public interface MessageCallback {
    void onMessage(String message);
}
