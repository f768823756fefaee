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

    public static void f(String url) {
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
    public static void e(VASTDialogStep step) {
        if (step != null) {
            for (VASTValues.Value value : step.c.d) {
                if (value instanceof VASTValues.TrackingValue) {
                    fire(((VASTValues.TrackingValue) value).c, "impression", -1);
                }
            }
        }
    }

    private static void fire(List<VASTTrackingEvent> events, String name, int offset) {
        for (VASTTrackingEvent event : events) {
            if (event.b.equals(name) && event.d == offset) {
                f(event.c);
            }
        }
    }

    /** The player event: impression and error go to their URL lists, others to tracking events. */
    public void a(VASTEvent type) {
        if (type == VASTEvent.impression || type == VASTEvent.error) {
            for (String url : type == VASTEvent.impression ? inline.g : inline.f) {
                f(url);
            }
        } else {
            fire(inline.h, type.name(), -1);
        }
    }

    /** The playback reached this second: fires "progress" events at that offset. */
    public void c(int second) {
        fire(inline.h, "progress", second);
    }

    /** The playback reached this percent: fires the quartile events at 25, 50 and 75. */
    public void d(int percent) {
        String name = percent == 25 ? "firstQuartile" : percent == 50 ? "midpoint" : percent == 75 ? "thirdQuartile" : null;
        if (name != null) {
            fire(inline.h, name, -1);
        }
    }
}
