/*
 * Stand-in for Google Play services' ActivityRecognitionResult (com.google.android.gms.location).
 * Here a result travels as the int extra "detected_activity" of the intent that reaches the
 * registered service: the DetectedActivity type that the device recognised.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    private static final String EXTRA_ACTIVITY = "detected_activity";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY, DetectedActivity.UNKNOWN)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
