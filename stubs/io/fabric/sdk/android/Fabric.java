/*
 * Stand-in for Fabric (io.fabric.sdk.android, shut down and served by no registry here): with()
 * takes the app's kits and notes them in the platform log; the kits' own stand-ins need nothing else.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
