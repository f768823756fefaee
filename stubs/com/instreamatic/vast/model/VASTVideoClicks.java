// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST video clicks.
package com.instreamatic.vast.model;

import java.util.List;

/**
 * VideoClicks: b holds the click-tracking URLs, c the click-through URL (null when absent).
 */
public class VASTVideoClicks {
    public final List<String> b;
    public final String c;

    public VASTVideoClicks(List<String> clickTracking, String clickThrough) {
        this.b = clickTracking;
        this.c = clickThrough;
    }
}
