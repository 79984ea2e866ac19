/*
 * Stand-in for Firebase's FirebaseMessagingService, which is not served as a jar: a Service that
 * hands each incoming message (the extras "from" and "body" of the intent it is started with) to
 * onMessageReceived(RemoteMessage).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(new RemoteMessage(intent.getStringExtra("from"), intent.getStringExtra("body")));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
