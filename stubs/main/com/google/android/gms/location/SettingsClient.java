package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in of the Google Play services location-settings client (play-services-location), whose
 * real check runs in the Google Play services app, a host program that is not here.
 *
 * It answers from the device's own location state: a high-accuracy request needs location on
 * with the GPS provider, any other request location on with GPS or network. When the settings
 * fall short, the task fails with status 6 (resolution required), whose resolution opens the
 * system location settings for result.
 */
public class SettingsClient {

    /** LocationSettingsStatusCodes.RESOLUTION_REQUIRED */
    private static final int RESOLUTION_REQUIRED = 6;

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isLocationEnabled() && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isLocationEnabled() && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.requests) {
            boolean met = locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
            if (!met) {
                return Task.forException(new ResolvableApiException(RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            }
        }
        return Task.forResult(new LocationSettingsResponse());
    }
}
