// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST media file.
package com.instreamatic.vast.model;

/**
 * A MediaFile: its bitrate (kbit/s) and id.
 */
public class VASTMedia extends VASTFile {
    public final int bitrate;
    public final String id;

    public VASTMedia(String url, String type, int bitrate, String id) {
        super(url, type);
        this.bitrate = bitrate;
        this.id = id;
    }
}
