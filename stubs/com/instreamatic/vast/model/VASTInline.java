// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST inline ad.
package com.instreamatic.vast.model;

import com.instreamatic.vast.VASTExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An InLine ad: f error URLs, g impression URLs, h tracking events, i video clicks, l media files,
 * m companions, n extensions by type, o the first step of its voice dialog (or null), p the skip
 * offset in seconds (-1 when not skippable).
 */
public class VASTInline extends VASTAd {
    public final List<String> f = new ArrayList<>();
    public final List<String> g = new ArrayList<>();
    public final List<VASTTrackingEvent> h = new ArrayList<>();
    public VASTVideoClicks i = new VASTVideoClicks(new ArrayList<String>(), null);
    public final List<VASTMedia> l = new ArrayList<>();
    public final List<VASTCompanion> m = new ArrayList<>();
    public final Map<String, VASTExtension> n = new java.util.HashMap<>();
    public VASTDialogStep o;
    public int p = -1;

    public VASTInline(String id) {
        super(id);
    }

    /** The InLine ads among the given ads, in order. */
    public static List<VASTInline> f(List<VASTAd> ads) {
        List<VASTInline> inlines = new ArrayList<>();
        if (ads != null) {
            for (VASTAd ad : ads) {
                if (ad instanceof VASTInline) {
                    inlines.add((VASTInline) ad);
                }
            }
        }
        return inlines;
    }

    /** Has a voice dialog. */
    public boolean c() {
        return o != null;
    }

    /** Has video media (the inline video mode). */
    public boolean d() {
        for (VASTMedia media : l) {
            if (media.c != null && media.c.startsWith("video/")) {
                return true;
            }
        }
        return false;
    }

    /** Can be skipped. */
    public boolean e() {
        return p >= 0;
    }
}
