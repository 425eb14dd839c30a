package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in of the Google Play services API errors (see com.google.android.gms.location.SettingsClient):
 * a failed call the user can resolve; its resolution is a screen started for result.
 */
public class ResolvableApiException extends ApiException {

    private final Intent resolution;

    public ResolvableApiException(int statusCode, Intent resolution) {
        super(statusCode);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
