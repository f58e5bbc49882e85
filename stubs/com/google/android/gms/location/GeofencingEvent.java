/*
 * Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location). Here an
 * event travels in the intent that reaches the registered service, as the extras
 * "geofence_transition" (int, a Geofence.GEOFENCE_TRANSITION_* value), "geofence_ids" (String[],
 * the request ids of the triggering fences) and, for an error, "geofence_error" (int, a
 * GeofenceStatusCodes value).
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "geofence_transition";
    private static final String EXTRA_IDS = "geofence_ids";
    private static final String EXTRA_ERROR = "geofence_error";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggering.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
