/*
 * Stand-in for Google Play services' GeofencingClient (com.google.android.gms.location). Geofencing
 * is a service of the device (the Play services app watching the position), which this host lacks:
 * the stand-in keeps the registered fences per PendingIntent and watches nothing. A transition
 * reaches the registered service as an intent that GeofencingEvent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private final Map<PendingIntent, List<Geofence>> registered = new HashMap<>();

    GeofencingClient() {
    }

    /** A fence replaces an earlier one of the same request id; without a PendingIntent the task fails. */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        if (intent == null) {
            return Task.forException(new IllegalArgumentException("no PendingIntent to report the geofences to"));
        }
        for (Geofence fence : request.getGeofences()) {
            for (List<Geofence> fences : registered.values()) {
                for (Iterator<Geofence> it = fences.iterator(); it.hasNext(); ) {
                    if (it.next().getRequestId().equals(fence.getRequestId())) it.remove();
                }
            }
        }
        List<Geofence> fences = registered.get(intent);
        if (fences == null) registered.put(intent, fences = new ArrayList<>());
        fences.addAll(request.getGeofences());
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent intent) {
        registered.remove(intent);
        return Task.forResult(null);
    }
}
