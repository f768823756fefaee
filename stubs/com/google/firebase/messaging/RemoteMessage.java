package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for Firebase messaging's message (com.google.firebase:firebase-messaging, not served
 * here): the push payload as a bundle.
 */
public class RemoteMessage {

    /**
     * No accessors here, unlike Firebase's RemoteMessage with getData.
     */
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
