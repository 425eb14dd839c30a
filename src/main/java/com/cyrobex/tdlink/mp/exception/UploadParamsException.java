/*
 * Unchecked exception with a fixed message that carries the UploadResult given at construction,
 * returned by getParams.
 */
package com.cyrobex.tdlink.mp.exception;

import com.cyrobex.tdlink.mp.common.UploadResult;

public class UploadParamsException extends RuntimeException {
    private UploadResult params;

    public UploadParamsException(UploadResult params) {
        super("Upload Params Error Exception");
        this.params = params;
    }

    public UploadResult getParams(){
        return this.params;
    }
}
