/*
 * Stand-in for Google Play services' FusedLocationProviderClient (com.google.android.gms.location),
 * which no registry here serves in a form that runs (the real one asks the Play services app of the
 * device). Written from this app's calls, it hands on to the platform's LocationManager through
 * LocationUpdates, so a position that the platform reports reaches the LocationCallback.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationUpdates updates = new LocationUpdates();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        try {
            return Task.forResult(LocationUpdates.lastLocation(context));
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        updates.request(context, request, callback, new LocationUpdates.Sink() {
            @Override
            public void accept(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        updates.remove(callback);
    }
}
