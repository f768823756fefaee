/*
 * Plays ads through VastAudioPlayer, VastVideoPlayer and VastPlaylistPlayer and checks which VAST
 * tracking URLs they request. Each player gets a fresh tracker from ad, whose URLs all point at
 * the mock server, and the server answers every request with an empty 200. Media URLs are
 * registered with Robolectric's ShadowMediaPlayer, so playback runs for the stated duration
 * without real files. requests then collects the expected number of hits for comparison.
 */
package vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTMedia;
import com.instreamatic.vast.model.VASTTrackingEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static vast.Waits.idle;

@RunWith(RobolectricTestRunner.class)
public class VastTrackingTest {
    @Rule public final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void answerAll() {
        // Answering every path means no response has to be queued per expected hit.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
    }

    private com.instreamatic.vast.VASTTracker ad() {
        VASTInline inline = new VASTInline("ad");
        inline.impressions.add(server.url("/impression").toString());
        inline.errors.add(server.url("/error").toString());
        // Named events use offset -1; the two progress events have offsets 1 and 3, and their
        // paths /second1 and /second3 show which of them fired.
        for (String event : new String[]{"start", "pause", "resume", "complete", "firstQuartile", "midpoint", "thirdQuartile"}) {
            inline.trackingEvents.add(new VASTTrackingEvent(event, server.url("/" + event).toString(), -1));
        }
        inline.trackingEvents.add(new VASTTrackingEvent("progress", server.url("/second1").toString(), 1));
        inline.trackingEvents.add(new VASTTrackingEvent("progress", server.url("/second3").toString(), 3));
        return new com.instreamatic.vast.VASTTracker(inline);
    }

    private static String media(int duration) {
        String url = "http://localhost/ad" + duration + ".mp3";
        // Registers the source with the given duration in ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return url;
    }

    /** The paths requested, sorted: the GETs run in parallel. */
    private List<String> requests(int count) throws InterruptedException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each wait lasts at most 5 s; a null fails the test with the paths collected so far
            // as the message.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull(paths.toString(), request);
            paths.add(request.getPath());
        }
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void playersReportEventsAndEverySecondAndPercentCrossed() throws Exception {
        // The clip lasts 2500 ms, so /second3 is not expected, while the pause and resume calls
        // must each send their own event.
        VastAudioPlayer audio = new VastAudioPlayer(app, media(2500), ad(), true, null, null, null);
        idle(500);
        audio.pause();
        audio.resume();
        idle(2500);
        assertEquals(Arrays.asList("/complete", "/firstQuartile", "/impression", "/midpoint", "/pause", "/resume", "/second1", "/start"), requests(8));

        // Ticks 2 s apart: each tick reports every second and percent since the one before.
        VastVideoPlayer video = new VastVideoPlayer(2000, ad(), false, null, null, null);
        video.start(5000);
        idle(5000);
        assertEquals(Arrays.asList("/complete", "/firstQuartile", "/impression", "/midpoint", "/second1", "/second3", "/start", "/thirdQuartile"), requests(8));

        String failing = "http://localhost/broken.mp3";
        // Loading this source now throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(failing), new IOException("no media"));
        // The playlist player gets a playable 3000 ms clip and the audio player the failing
        // source; together they must send one error, one impression and one start within 100 ms.
        new VastPlaylistPlayer(app, new VASTMedia(media(3000), "audio/mpeg", 128, null), null, false, ad(), true, null, null, null);
        new VastAudioPlayer(app, failing, ad(), true, null, null, null);
        idle(100);
        assertEquals(Arrays.asList("/error", "/impression", "/start"), requests(3));
    }
}
