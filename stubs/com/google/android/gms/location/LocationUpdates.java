/*
 * Part of the stand-in for Google Play services' location API (com.google.android.gms.location):
 * where the Play services app fuses the device's positions, this hands each request on to the
 * platform's LocationManager, one platform listener per provider, and keeps them per receiver so
 * that a removal finds them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocationUpdates {

    interface Sink {
        void accept(Location location);
    }

    private final Map<Object, Runnable> removals = new HashMap<>();

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null where none has one. */
    static Location lastLocation(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Replaces an earlier request of the same receiver; a null looper means the main looper. */
    synchronized void request(Context context, LocationRequest request, Object receiver, final Sink sink, Looper looper) {
        remove(receiver);
        final LocationManager manager = manager(context);
        final List<android.location.LocationListener> listeners = new ArrayList<>();
        List<String> known = manager.getAllProviders();
        for (String provider : request.providers()) {
            if (!known.contains(provider)) continue;
            android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sink.accept(location);
                }
            };
            manager.requestLocationUpdates(provider, request.minTime(), 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
            listeners.add(listener);
        }
        removals.put(receiver, new Runnable() {
            @Override
            public void run() {
                for (android.location.LocationListener listener : listeners) {
                    manager.removeUpdates(listener);
                }
            }
        });
    }

    synchronized void remove(Object receiver) {
        Runnable removal = removals.remove(receiver);
        if (removal != null) removal.run();
    }
}
