/*
 * Unchecked exception with a fixed message for missing network connectivity.
 */
package com.cyrobex.tdlink.mp.exception;

public class NoInternetException extends RuntimeException {
    public NoInternetException() {
        super("No Internet Exception");
    }
}
