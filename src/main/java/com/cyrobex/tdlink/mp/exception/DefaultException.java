/*
 * Unchecked exception with no message or state of its own.
 */
package com.cyrobex.tdlink.mp.exception;

public class DefaultException extends RuntimeException {
}
