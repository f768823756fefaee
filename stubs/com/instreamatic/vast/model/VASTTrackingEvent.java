// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST tracking event.
package com.instreamatic.vast.model;

/**
 * A Tracking entry: the event name, the URL and the offset in seconds of a "progress" event
 * (-1 for the others).
 */
public class VASTTrackingEvent {
    public final String event;
    public final String url;
    public final int offset;

    public VASTTrackingEvent(String event, String url, int offset) {
        this.event = event;
        this.url = url;
        this.offset = offset;
    }
}
