/*
 * Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location), the
 * older form reached through LocationServices.FusedLocationApi and a GoogleApiClient. Like
 * FusedLocationProviderClient, it hands on to the platform's LocationManager (see LocationUpdates).
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private final LocationUpdates updates = new LocationUpdates();

    FusedLocationProviderApi() {
    }

    /** Updates arrive on the calling thread's looper, or on the main looper where it has none. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        updates.request(client.getContext(), request, listener, new LocationUpdates.Sink() {
            @Override
            public void accept(Location location) {
                listener.onLocationChanged(location);
            }
        }, Looper.myLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        updates.remove(listener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationUpdates.lastLocation(client.getContext());
    }
}
