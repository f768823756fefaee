/*
 * A voice event carries a key, a value and an optional extra, tagged with a VoiceEventType stage.
 * Every instance reports the shared TYPE, which delivers it to a VoiceListener through
 * onVoiceEvent.
 */
package app.voice;

import events.Event;
import events.EventListener;
import events.EventType;

public class VoiceEvent extends Event<VoiceEvent.VoiceEventType, VoiceEvent.VoiceListener> {
    /**
     * One shared type instance; getEventType returns it, so every VoiceEvent is dispatched the same
     * way.
     */
    public static final EventType<VoiceEventType, VoiceEvent, VoiceListener> TYPE = new EventType<VoiceEventType, VoiceEvent, VoiceListener>("voice") {
        @Override
        public void dispatch(VoiceEvent event, VoiceListener listener) {
            listener.onVoiceEvent(event);
        }
    };

    private final String key;
    private final String value;
    private final String extra;

    /**
     * Leaves extra as null.
     */
    public VoiceEvent(VoiceEventType type, String key, String value) {
        this(type, key, value, null);
    }

    public VoiceEvent(VoiceEventType type, String key, String value, String extra) {
        super(type);

        this.key = key;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public EventType<VoiceEventType, VoiceEvent, VoiceListener> getEventType() {
        return TYPE;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }

    public String getKey() {
        return key;
    }

    /**
     * Stages of a voice interaction, passed to the superclass as the event's type.
     */
    public enum VoiceEventType {
        START,
        UPDATE,
        RESPONSE,
        FAIL,
        STOP
    }

    /**
     * Receives each VoiceEvent through TYPE.dispatch.
     */
    public interface VoiceListener extends EventListener {
        void onVoiceEvent(VoiceEvent event);
    }
}
