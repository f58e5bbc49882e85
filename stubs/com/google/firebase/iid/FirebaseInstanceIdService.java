/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid, the old firebase-iid;
 * no registry here serves a version that has it). Starting the service means a new token:
 * onTokenRefresh runs on a worker thread, as from the real service.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onTokenRefresh();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
