// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST file base.
package com.instreamatic.vast.model;

/**
 * A file of an ad: b is its URL, c its mime type.
 */
public class VASTFile {
    public final String b;
    public final String c;

    public VASTFile(String url, String type) {
        this.b = url;
        this.c = type;
    }

    @Override
    public String toString() {
        return c + " " + b;
    }
}
