// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST tracking event.
package com.instreamatic.vast.model;

/**
 * A Tracking entry: b is the event name, c the URL, d the offset in seconds of a "progress" event
 * (-1 for the others).
 */
public class VASTTrackingEvent {
    public final String b;
    public final String c;
    public final int d;

    public VASTTrackingEvent(String event, String url, int offset) {
        this.b = event;
        this.c = url;
        this.d = offset;
    }
}
