// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST ad.
package com.instreamatic.vast.model;

/**
 * An Ad of a VAST document; InLine ads are VASTInline, other ads (wrappers) stay plain.
 */
public class VASTAd {
    public final String id;

    public VASTAd(String id) {
        this.id = id;
    }
}
