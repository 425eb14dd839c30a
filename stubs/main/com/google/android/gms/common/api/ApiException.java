package com.google.android.gms.common.api;

/**
 * Stand-in of the Google Play services API errors (see com.google.android.gms.location.SettingsClient):
 * a failed call and its status code.
 */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
