// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST companion.
package com.instreamatic.vast.model;

/**
 * A companion image: width and height are its size, clickThrough its click-through URL.
 */
public class VASTCompanion extends VASTFile {
    public final int width;
    public final int height;
    public final String clickThrough;

    public VASTCompanion(String url, String type, int width, int height, String clickThrough) {
        super(url, type);
        this.width = width;
        this.height = height;
        this.clickThrough = clickThrough;
    }
}
