/*
 * Stand-in for Firebase's FirebaseInstanceId, which is not served as a jar: a() is the instance,
 * c() its push token, made once and kept.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId a() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String c() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
