/*
 * Stand-in for the ZXing Android client's BeepManager (com.google.zxing.client.android; the client
 * is published as an app, not as a library): after a scan it beeps through the platform's
 * ToneGenerator and vibrates.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

public class BeepManager {
    private static final int BEEP_MILLIS = 200;

    private final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void playBeepSoundAndVibrate() {
        try {
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, BEEP_MILLIS + 50);
        } catch (RuntimeException e) {
            // ToneGenerator throws where the device has no audio output for it
            Log.w("BeepManager", "no beep", e);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(BEEP_MILLIS);
    }
}
