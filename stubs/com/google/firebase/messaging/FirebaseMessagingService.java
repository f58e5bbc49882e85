/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging),
 * which no registry here serves in a form that runs: the real one receives pushes from Google's
 * servers through the Play services app. Here a push is an intent that starts the service; its
 * extras become the RemoteMessage, which onMessageReceived gets on a worker thread, as from the
 * real service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final RemoteMessage message = intent != null && intent.getExtras() != null ? new RemoteMessage(intent.getExtras()) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (message != null) onMessageReceived(message);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
