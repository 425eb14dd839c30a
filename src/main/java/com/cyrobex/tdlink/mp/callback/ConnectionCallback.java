/*
 * Connection listener whose implementer also hands out an ImportSession through getSession.
 */
package com.cyrobex.tdlink.mp.callback;

import app.protocol.ImportSession;

public interface ConnectionCallback {
    ImportSession getSession();
    void onConnected();
    void onDisconnect();
    void onError();
}
