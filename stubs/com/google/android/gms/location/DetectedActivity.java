/*
 * Stand-in for Google Play services' DetectedActivity (com.google.android.gms.location): one kind of
 * movement. The numbers are the published API's values, which the app sends on in its "$ACT#"
 * message (e.g. 3 for STILL).
 */
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;

    DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
