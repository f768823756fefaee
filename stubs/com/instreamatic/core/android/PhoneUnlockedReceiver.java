// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its phone-unlock receiver.
package com.instreamatic.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps whether the phone is unlocked, from the screen-off and user-present broadcasts.
 */
public class PhoneUnlockedReceiver extends BroadcastReceiver {
    private static boolean unlocked = true;

    public static boolean a() {
        return unlocked;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        unlocked = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
    }
}
