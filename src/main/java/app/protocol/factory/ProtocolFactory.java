package app.protocol.factory;

import android.os.Handler;

import app.protocol.ImportSession;

/**
 * The factory class of protocol.
 *
 */
public class ProtocolFactory {

    /**
     * Creates the protocol for the given handler.
     *
     * @return the protocol instance.
     */
    public static ImportSession create(Handler handler) {
        // Every call returns a new session bound to the given handler.
        return new ImportSession(handler);
    }

}
