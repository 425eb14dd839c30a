/*
 * Unchecked exception with no message or fields of its own.
 */
package com.cyrobex.tdlink.mp.exception;

public class GenericException extends RuntimeException {
}
