// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its dialog values.
package com.instreamatic.vast.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The values of a dialog step, transition or response: b and c name it (action and key), d holds
 * its entries in order, e its priority.
 */
public class VASTValues {
    public final String b;
    public final String c;
    public final Value[] d;
    public final int e;

    public VASTValues(String action, String key, Value[] values, int priority) {
        this.b = action;
        this.c = key;
        this.d = values;
        this.e = priority;
    }

    /** Holds a "repeat" entry. */
    public boolean c() {
        for (Value value : d) {
            if (value.b.equals("repeat")) {
                return true;
            }
        }
        return false;
    }

    /** The skip offset in seconds of the first "skip" entry, or -1. */
    public static int a(Value[] values) {
        for (Value value : values) {
            if (value.b.equals("skip")) {
                return Integer.parseInt(((TextValue) value).c.trim());
            }
        }
        return -1;
    }

    /** The media files of all "media" entries. */
    public static List<VASTMedia> b(Value[] values) {
        List<VASTMedia> media = new ArrayList<>();
        for (Value value : values) {
            if (value instanceof MediaValue) {
                media.addAll(((MediaValue) value).c);
            }
        }
        return media;
    }

    /** One entry; b is its type ("phone", "link", "media", ...). */
    public abstract static class Value {
        public final String b;

        protected Value(String type) {
            this.b = type;
        }
    }

    public static class TextValue extends Value {
        public final String c;

        public TextValue(String type, String text) {
            super(type);
            this.c = text;
        }
    }

    public static class MediaValue extends Value {
        public final List<VASTMedia> c;

        public MediaValue(String type, List<VASTMedia> media) {
            super(type);
            this.c = media;
        }
    }

    public static class TrackingValue extends Value {
        public final List<VASTTrackingEvent> c;

        public TrackingValue(String type, List<VASTTrackingEvent> events) {
            super(type);
            this.c = events;
        }
    }

    /** c holds title, description, location, begin and end (epoch milliseconds). */
    public static class CalendarValue extends Value {
        public final Map<String, String> c;

        public CalendarValue(String type, Map<String, String> event) {
            super(type);
            this.c = event;
        }
    }
}
