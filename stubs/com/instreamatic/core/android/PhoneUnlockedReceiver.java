// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its phone-unlock receiver.
package com.instreamatic.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import events.EventBus;
import events.PhoneUnlockEvent;

/**
 * Keeps whether the phone is unlocked, from the screen-off and user-present broadcasts, and posts
 * a PhoneUnlockEvent on the given bus when the user is present.
 */
public class PhoneUnlockedReceiver extends BroadcastReceiver {
    private static boolean unlocked = true;
    private final EventBus events;

    public PhoneUnlockedReceiver(EventBus events) {
        this.events = events;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        unlocked = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            events.post(new PhoneUnlockEvent(PhoneUnlockEvent.PhoneUnlockEventType.PHONE_UNLOCKED, context));
        }
    }
}
