package com.google.android.gms.location;

/**
 * Stand-in of the Google Play services location-settings client (see SettingsClient): the answer
 * when the device's location settings already meet the requests.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
