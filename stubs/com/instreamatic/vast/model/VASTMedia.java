// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST media file.
package com.instreamatic.vast.model;

/**
 * A MediaFile: e is its bitrate (kbit/s), j its id.
 */
public class VASTMedia extends VASTFile {
    public final int e;
    public final String j;

    public VASTMedia(String url, String type, int bitrate, String id) {
        super(url, type);
        this.e = bitrate;
        this.j = id;
    }
}
