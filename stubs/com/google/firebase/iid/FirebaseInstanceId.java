package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (com.google.firebase:firebase-iid, not served here): one
 * instance per process whose push token is made up when it starts.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here; Firebase's getToken can return null before a token exists.
        return token;
    }
}
