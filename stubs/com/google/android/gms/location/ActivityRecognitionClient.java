/*
 * Stand-in for Google Play services' ActivityRecognitionClient (com.google.android.gms.location).
 * Activity recognition is a service of the device (the Play services app and its sensors), which
 * this host lacks: the stand-in keeps what is registered and recognises nothing. A result reaches
 * the registered service as an intent that ActivityRecognitionResult reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionClient {
    private final Map<PendingIntent, Long> registered = new HashMap<>();

    ActivityRecognitionClient() {
    }

    public synchronized Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        registered.put(callbackIntent, detectionIntervalMillis);
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        registered.remove(callbackIntent);
        return Task.forResult(null);
    }
}
