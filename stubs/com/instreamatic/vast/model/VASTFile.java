// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST file base.
package com.instreamatic.vast.model;

/**
 * A file of an ad: url is its URL, type its mime type.
 */
public class VASTFile {
    public final String url;
    public final String type;

    public VASTFile(String url, String type) {
        this.url = url;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " " + url;
    }
}
