/*
 * Listener for values tagged with a display key and a chat key, single or as Integer varargs.
 */
package com.cyrobex.tdlink.mp.callback;

public interface ValueCallback {
    void notifyValue(String showKey, String chatKey, Object dataValue);
    void notifyValues(String showKey, String chatKey, Integer... dataValues);
}
