/*
 * Outcome of an import: it succeeded, was not needed, or failed.
 */
package com.cyrobex.tdlink.mp.common;

public enum ImportResult {
    ImportSuccess,
    NoNeedImport,
    ImportFail
}
