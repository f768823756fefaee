// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST ad tracker.
package com.instreamatic.vast;

import com.instreamatic.vast.model.VASTDialogStep;
import com.instreamatic.vast.model.VASTEvent;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTTrackingEvent;
import com.instreamatic.vast.model.VASTValues;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fires the tracking URLs of an inline ad as plain GETs, in the background, ignoring the answers.
 */
public class VASTTracker {
    private static final OkHttpClient client = new OkHttpClient();
    private final VASTInline inline;

    public VASTTracker(VASTInline inline) {
        this.inline = inline;
    }

    public static void fire(String url) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /** A dialog step was played: fires its "impression" tracking entries. */
    public static void trackStep(VASTDialogStep step) {
        if (step != null) {
            for (VASTValues.Value value : step.values.values) {
                if (value instanceof VASTValues.TrackingValue) {
                    fireEvents(((VASTValues.TrackingValue) value).events, "impression", -1);
                }
            }
        }
    }

    private static void fireEvents(List<VASTTrackingEvent> events, String name, int offset) {
        for (VASTTrackingEvent event : events) {
            if (event.event.equals(name) && event.offset == offset) {
                fire(event.url);
            }
        }
    }

    /** The player event: impression and error go to their URL lists, others to tracking events. */
    public void track(VASTEvent type) {
        if (type == VASTEvent.impression || type == VASTEvent.error) {
            for (String url : type == VASTEvent.impression ? inline.impressions : inline.errors) {
                fire(url);
            }
        } else {
            fireEvents(inline.trackingEvents, type.name(), -1);
        }
    }

    /** The playback reached this second: fires "progress" events at that offset. */
    public void trackSecond(int second) {
        fireEvents(inline.trackingEvents, "progress", second);
    }

    /** The playback reached this percent: fires the quartile events at 25, 50 and 75. */
    public void trackPercent(int percent) {
        String name = percent == 25 ? "firstQuartile" : percent == 50 ? "midpoint" : percent == 75 ? "thirdQuartile" : null;
        if (name != null) {
            fireEvents(inline.trackingEvents, name, -1);
        }
    }
}
