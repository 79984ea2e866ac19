/*
 * Logs the sender of each incoming Firebase Cloud Messaging message, and the notification body
 * when there is one. Data-only messages get just the sender line, and nothing else is done with
 * any message.
 */
package com.velrevo.taxi.driver.timisoara;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCM Service", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d("FCM Service", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
