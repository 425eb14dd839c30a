package com.cyrobex.tdlink.mp.exception;

/**
 * Unchecked; signals that the connected meter is not the one chosen in settings.
 */
public class ConnectedDeviceNotCorrectException extends RuntimeException {
    public ConnectedDeviceNotCorrectException() {
        super("connected meter is not the selected meter.");
    }
}
