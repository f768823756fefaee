// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST companion.
package com.instreamatic.vast.model;

/**
 * A companion image: e and f are its width and height, g its click-through URL.
 */
public class VASTCompanion extends VASTFile {
    public final int e;
    public final int f;
    public final String g;

    public VASTCompanion(String url, String type, int width, int height, String clickThrough) {
        super(url, type);
        this.e = width;
        this.f = height;
        this.g = clickThrough;
    }
}
