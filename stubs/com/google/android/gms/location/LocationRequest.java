/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), which no
 * registry here serves in a form that runs; written from this app's calls. It carries what a
 * request asks for to LocationUpdates, which hands it on to the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.List;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private long fastestInterval;
    private long maxWaitTime;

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

    /** Kept with the request; the platform providers deliver each fix at once, without batching. */
    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    /** High accuracy takes satellite and network fixes, any other priority network fixes only. */
    List<String> providers() {
        return priority == PRIORITY_HIGH_ACCURACY
                ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : Arrays.asList(LocationManager.NETWORK_PROVIDER);
    }

    /** The shortest time between two updates: the fastest interval where set, else the interval. */
    long minTime() {
        return fastestInterval > 0 ? fastestInterval : interval;
    }
}
