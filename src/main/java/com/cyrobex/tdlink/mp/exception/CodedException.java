/*
 * Unchecked exception that carries an int code and a string payload along with its message; both
 * are fixed at construction.
 */
package com.cyrobex.tdlink.mp.exception;

public class CodedException extends RuntimeException {
    private int code;
    private String payload;

    public CodedException(String msg, int code, String payload){
        super(msg);
        this.code = code;
        this.payload = payload;
    }

    public int getCode(){
        return this.code;
    }

    public String getPayload(){
        return this.payload;
    }
}
