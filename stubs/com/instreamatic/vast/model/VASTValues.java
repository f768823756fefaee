// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its dialog values.
package com.instreamatic.vast.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The values of a dialog step, transition or response: action and key name it, values holds
 * its entries in order, priority ranks it.
 */
public class VASTValues {
    public final String action;
    public final String key;
    public final Value[] values;
    public final int priority;

    public VASTValues(String action, String key, Value[] values, int priority) {
        this.action = action;
        this.key = key;
        this.values = values;
        this.priority = priority;
    }

    /** Holds a "repeat" entry. */
    public boolean hasRepeat() {
        for (Value value : values) {
            if (value.type.equals("repeat")) {
                return true;
            }
        }
        return false;
    }

    /** The skip offset in seconds of the first "skip" entry, or -1. */
    public static int getSkipOffset(Value[] values) {
        for (Value value : values) {
            if (value.type.equals("skip")) {
                return Integer.parseInt(((TextValue) value).text.trim());
            }
        }
        return -1;
    }

    /** The media files of all "media" entries. */
    public static List<VASTMedia> getMedia(Value[] values) {
        List<VASTMedia> media = new ArrayList<>();
        for (Value value : values) {
            if (value instanceof MediaValue) {
                media.addAll(((MediaValue) value).media);
            }
        }
        return media;
    }

    /** One entry of a type ("phone", "link", "media", ...). */
    public abstract static class Value {
        public final String type;

        protected Value(String type) {
            this.type = type;
        }
    }

    public static class TextValue extends Value {
        public final String text;

        public TextValue(String type, String text) {
            super(type);
            this.text = text;
        }
    }

    public static class MediaValue extends Value {
        public final List<VASTMedia> media;

        public MediaValue(String type, List<VASTMedia> media) {
            super(type);
            this.media = media;
        }
    }

    public static class TrackingValue extends Value {
        public final List<VASTTrackingEvent> events;

        public TrackingValue(String type, List<VASTTrackingEvent> events) {
            super(type);
            this.events = events;
        }
    }

    /** event holds title, description, location, begin and end (epoch milliseconds). */
    public static class CalendarValue extends Value {
        public final Map<String, String> event;

        public CalendarValue(String type, Map<String, String> event) {
            super(type);
            this.event = event;
        }
    }
}
