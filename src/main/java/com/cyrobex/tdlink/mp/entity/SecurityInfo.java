/*
 * Mutable holder for a token, a nonce, a byte key and a connected flag, which starts false. setKey
 * and getKey pass the same array reference through, so a caller that changes that array also
 * changes the stored key.
 */
package com.cyrobex.tdlink.mp.entity;

public class SecurityInfo {
    private String token;
    private String nonce;
    private byte[] key;
    private boolean connected;

    public byte[] getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }

    public String getNonce() {
        return nonce;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setPadding(int padding) {

    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
