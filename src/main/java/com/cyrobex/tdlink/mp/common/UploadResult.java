/*
 * Outcomes of an upload attempt, from URL problems and no connection to nothing to upload.
 */
package com.cyrobex.tdlink.mp.common;

public enum UploadResult {
    UnknownURL,
    InvalidURL,
    NoError,
    NoInternet,
    NoUploadRecord
}
