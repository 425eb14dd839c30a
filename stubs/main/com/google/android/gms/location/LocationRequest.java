package com.google.android.gms.location;

/**
 * Stand-in of the Google Play services location-settings client (see SettingsClient): a request
 * for location updates, of which the settings check reads the priority.
 */
public class LocationRequest {

    /** Needs the GPS provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
