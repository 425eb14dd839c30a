package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in of the Google Play services location-settings client (see SettingsClient): hands out
 * the settings client.
 */
public class LocationServices {

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
