/*
 * Event that tells phone-unlock listeners the device was unlocked, along with the context that got
 * the unlock. TYPE routes every instance to onPhoneUnlocked.
 */
package events;

import android.content.Context;

/**
 * The phone was unlocked; getContext is the context that received the unlock.
 */
public class PhoneUnlockEvent extends Event<PhoneUnlockEvent.PhoneUnlockEventType, PhoneUnlockEvent.PhoneUnlockListener> {
    /**
     * Single shared key for subscribing to unlocks.
     */
    public static final EventType<PhoneUnlockEventType, PhoneUnlockEvent, PhoneUnlockListener> TYPE = new EventType<PhoneUnlockEventType, PhoneUnlockEvent, PhoneUnlockListener>("phone_unlock") {
        @Override
        public void dispatch(PhoneUnlockEvent event, PhoneUnlockListener listener) {
            listener.onPhoneUnlocked(event);
        }
    };

    /**
     * The receiving context, which listeners can use for services or launching.
     */
    private final Context context;

    public PhoneUnlockEvent(PhoneUnlockEventType type, Context context) {
        super(type);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public EventType<PhoneUnlockEventType, PhoneUnlockEvent, PhoneUnlockListener> getEventType() {
        return TYPE;
    }

    /**
     * A single kind, so listeners need not check getType.
     */
    public enum PhoneUnlockEventType {
        PHONE_UNLOCKED
    }

    public interface PhoneUnlockListener extends EventListener {
        void onPhoneUnlocked(PhoneUnlockEvent event);
    }
}
