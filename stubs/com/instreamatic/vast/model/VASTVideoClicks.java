// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST video clicks.
package com.instreamatic.vast.model;

import java.util.List;

/**
 * VideoClicks: the click-tracking URLs and the click-through URL (null when absent).
 */
public class VASTVideoClicks {
    public final List<String> clickTracking;
    public final String clickThrough;

    public VASTVideoClicks(List<String> clickTracking, String clickThrough) {
        this.clickTracking = clickTracking;
        this.clickThrough = clickThrough;
    }
}
