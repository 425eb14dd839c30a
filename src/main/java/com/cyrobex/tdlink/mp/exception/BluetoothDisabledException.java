/*
 * Unchecked exception with a fixed message for when Bluetooth is turned off.
 */
package com.cyrobex.tdlink.mp.exception;

public class BluetoothDisabledException extends RuntimeException {
    public BluetoothDisabledException() {
        super("Bluetooth was not enalbed.");
    }
}
