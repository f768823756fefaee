/*
 * Runs AdActionHandler's VAST response actions against the Robolectric application. It checks
 * which activities they launch, in what order, and which tracking URLs they request. run() gives
 * the handler a VASTValues built from the entries and waits for its completion callback. started()
 * drains the started-activity intents into action strings, oldest first. Several tests block
 * launching with a screen-off broadcast or by stopping the only activity. They release it by
 * resuming an activity or sending user-present. unlock() sends user-present after every test.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.AdManagerImpl;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTMedia;
import com.instreamatic.vast.model.VASTTrackingEvent;
import com.instreamatic.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import adman.core.PendingIntentQueue;
import vast.VastMediaSelector;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vast.Waits;

@RunWith(RobolectricTestRunner.class)
public class AdActionHandlerTest {
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it.
     */
    @Rule public final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdmanRequest request = new AdmanRequest.Builder().setSiteId(1).build();
    private Intent launched;

    /** Sends a screen-off or user-present broadcast and delivers it. */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        Waits.idle(0);
    }

    @After
    public void unlock() {
        broadcast(Intent.ACTION_USER_PRESENT);
    }

    private static VASTValues.Value text(String type, String text) {
        return new VASTValues.TextValue(type, text);
    }

    /**
     * Registers the URL with the shadow player as 300 ms long with no delay. It returns the URL
     * unchanged so it can be used inline.
     */
    private static String media(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(300, 0));
        return url;
    }

    /**
     * The completion callback sets done, and Waits.until blocks until it is set.
     */
    private void run(AdActionHandler handler, VASTValues.Value... entries) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        handler.runActions(app, new VASTValues("yes", "yes", entries, 0), false, null, () -> done.set(true));
        Waits.until(done::get);
    }

    /** The actions of the intents started so far, oldest first (Robolectric hands out the newest first). */
    private List<String> started() {
        List<String> actions = new ArrayList<>();
        // getNextStartedActivity returns the newest intent first, so inserting at 0 gives the
        // oldest first. A title extra is appended after a space, as in
        // "android.intent.action.INSERT Show".
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            actions.add(0, intent.getAction() + (intent.hasExtra("title") ? " " + intent.getStringExtra("title") : ""));
        }
        return actions;
    }

    @Test
    public void runsEveryEntryInOrder() throws Exception {
        // One empty reply for the single tracking request expected.
        server.enqueue(new MockResponse());
        VASTMedia audioFile = new VASTMedia(media("http://localhost/media.mp3"), "audio/mpeg", 128, null);
        // phone gives DIAL, phone+text "123|hello" gives SENDTO, link gives VIEW and calendar
        // gives INSERT with title "Show". The media, audio, repeat and tracking entries start no
        // activity.
        run(new AdActionHandler(new VastMediaSelector(), new AdManagerImpl(app, request)),
                text("phone", "123"), text("phone+text", "123|hello"), text("link", "http://localhost/page"),
                new VASTValues.MediaValue("media", Collections.singletonList(audioFile)),
                text("audio", media("http://localhost/audio.mp3")), text("repeat", ""),
                new VASTValues.TrackingValue("tracking_events", Arrays.asList(
                        new VASTTrackingEvent("response_no", server.url("/no").toString(), -1),
                        new VASTTrackingEvent("response_yes", server.url("/yes").toString(), -1))),
                new VASTValues.CalendarValue("calendar", Collections.singletonMap("title", "Show")));

        // Only the four launching entries appear, in entry order.
        assertEquals(Arrays.asList(Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_INSERT + " Show"), started());
        // Of the two tracking events, only response_yes is requested, and exactly once.
        assertEquals("/yes", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void inlineModeSkipsALinkThatIsFollowed() throws Exception {
        // An inline ad whose only media file is a video.
        final VASTInline inline = new VASTInline("video");
        inline.medias.add(new VASTMedia("http://localhost/v.mp4", "video/mp4", 500, null));
        AdActionHandler handler = new AdActionHandler(new VastMediaSelector(), new AdManagerImpl(app, request) {
            @Override
            public VASTInline getInline() {
                return inline;
            }
        });
        // A link followed by another entry is skipped, so only DIAL starts. As the last entry, the
        // link is launched after DIAL.
        run(handler, text("link", "http://localhost/page"), text("phone", "1"));
        assertEquals(Collections.singletonList(Intent.ACTION_DIAL), started());
        run(handler, text("phone", "1"), text("link", "http://localhost/page"));
        assertEquals(Arrays.asList(Intent.ACTION_DIAL, Intent.ACTION_VIEW), started());
    }

    @Test
    public void blockedQueueHoldsIntentsUntilAnActivityResumes() throws Exception {
        AdActionHandler handler = new AdActionHandler(new VastMediaSelector(), new AdManagerImpl(app, request));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(100);
        // Paused and stopped, with the screen off, the queue has no activity to launch from. The
        // link action completes, but nothing starts within 300 ms.
        activity.pause().stop();
        broadcast(Intent.ACTION_SCREEN_OFF);
        run(handler, text("link", "http://localhost/page"));
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), started());

        // Resuming the activity releases the queued VIEW intent.
        activity.start().resume();
        Waits.until(() -> (launched = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
    }

    @Test
    public void currentActivityIsTheOneNavigatedTo() {
        PendingIntentQueue queue = new AdManagerImpl(app, request).getIntentQueue();
        // first is paused before second is set up, and then destroyed. The queue must report
        // second as the current activity.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup().pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop().destroy();
        assertEquals(second.get(), queue.getActivity());
    }

    @Test
    public void blockedQueueLaunchesWhenThePhoneUnlocks() throws Exception {
        AdActionHandler handler = new AdActionHandler(new VastMediaSelector(), new AdManagerImpl(app, request));
        // With the screen off, the DIAL intent is held until the user-present broadcast arrives.
        broadcast(Intent.ACTION_SCREEN_OFF);
        run(handler, text("phone", "1"));
        assertEquals(Collections.emptyList(), started());

        broadcast(Intent.ACTION_USER_PRESENT);
        Waits.until(() -> (launched = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_DIAL, launched.getAction());
    }
}
