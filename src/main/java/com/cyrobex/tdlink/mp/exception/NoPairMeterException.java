package com.cyrobex.tdlink.mp.exception;

/**
 * Unchecked; signals that the meter to import from is not paired with this device.
 */
public class NoPairMeterException extends RuntimeException {
    public NoPairMeterException() {
        super("need pair the meter before import.");
    }
}
