/* Stand-in for Google Play services' ActivityRecognition (com.google.android.gms.location); see ActivityRecognitionClient. */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
