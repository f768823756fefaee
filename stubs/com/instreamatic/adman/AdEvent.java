// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad manager event.
package com.instreamatic.adman;

/**
 * What the ad manager reports to its Listeners, on the main looper.
 */
public class AdEvent {
    private final Type type;

    public AdEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        READY,
        STARTED,
        COMPLETED,
        SKIPPED,
        FAILED,
        NONE
    }

    public interface Listener {
        void onAdEvent(AdEvent event);
    }
}
