// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST inline ad.
package com.instreamatic.vast.model;

import com.instreamatic.vast.VASTExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An InLine ad: its error URLs, impression URLs, tracking events, video clicks, media files,
 * companions, extensions by type, the first step of its voice dialog (or null), and the skip
 * offset in seconds (-1 when not skippable).
 */
public class VASTInline extends VASTAd {
    public final List<String> errors = new ArrayList<>();
    public final List<String> impressions = new ArrayList<>();
    public final List<VASTTrackingEvent> trackingEvents = new ArrayList<>();
    public VASTVideoClicks videoClicks = new VASTVideoClicks(new ArrayList<String>(), null);
    public final List<VASTMedia> medias = new ArrayList<>();
    public final List<VASTCompanion> companions = new ArrayList<>();
    public final Map<String, VASTExtension> extensions = new java.util.HashMap<>();
    public VASTDialogStep dialog;
    public int skipOffset = -1;

    public VASTInline(String id) {
        super(id);
    }

    /** The InLine ads among the given ads, in order. */
    public static List<VASTInline> filter(List<VASTAd> ads) {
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
    public boolean hasDialog() {
        return dialog != null;
    }

    /** Has video media (the inline video mode). */
    public boolean isVideo() {
        for (VASTMedia media : medias) {
            if (media.type != null && media.type.startsWith("video/")) {
                return true;
            }
        }
        return false;
    }

    /** Can be skipped. */
    public boolean isSkippable() {
        return skipOffset >= 0;
    }
}
