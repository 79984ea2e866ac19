/*
 * Stand-in for Firebase's RemoteMessage, which is not served as a jar: getFrom() is the sender,
 * getNotification() the notification, whose getBody() is the body; a message without a body carries
 * data alone, and getNotification() is null.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, String body) {
        this.from = from;
        this.notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
