/*
 * Unchecked exception with a fixed message asking for one meter to be selected.
 */
package com.cyrobex.tdlink.mp.exception;

public class NoMeterSelectedException extends RuntimeException {
    public NoMeterSelectedException() {
        super("need select one meter to import in setting function." );
    }
}
