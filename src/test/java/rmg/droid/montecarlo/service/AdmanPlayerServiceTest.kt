/*
 * Tests AdmanPlayerService on its own. A MockWebServer plays the ad server, and a callback records
 * ready, pause and stopped events in the order they fire. start() builds the service, sets the
 * callback, runs the test's bind step, and only then lets the server answer, so no ad response can
 * arrive before the binding is in place. waitFor() spins the main looper until a condition holds.
 * The tests cover a ready ad with its banner and playback, a failed load with focus loss, and the
 * sticky restart with stop scheduling.
 */
package rmg.droid.montecarlo.service

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import ads.AdmanBannerView
import app.ads.AdImageView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rmg.droid.montecarlo.R
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** An ad with [media] as its audio and [companion] as its companion image, which opens https://ad.example/. */
fun vast(media: String, companion: String) = """<VAST version="3.0"><Ad id="1"><InLine><Creatives>
    <Creative><Linear><MediaFiles><MediaFile type="audio/mpeg">$media</MediaFile></MediaFiles></Linear></Creative>
    <Creative><CompanionAds><Companion width="640" height="640">
    <StaticResource creativeType="image/png">$companion</StaticResource>
    <CompanionClickThrough>https://ad.example/</CompanionClickThrough></Companion></CompanionAds></Creative>
    </Creatives></InLine></Ad></VAST>"""

@RunWith(RobolectricTestRunner::class)
class AdmanPlayerServiceTest {
    private val server = MockWebServer()
    /**
     * Appended in the order the callback fires. Messages are not recorded.
     */
    private val events = mutableListOf<String>()
    private val callback = object : AdmanPlayerService.PlaybackCallback {
        override fun onReady() { events += "ready" }
        override fun onPauseRequested() { events += "pause" }
        override fun onStopped() { events += "stopped" }
        override fun onMessage(message: String?) {}
    }

    @After
    fun stop() {
        System.clearProperty("adman.server")
        server.shutdown()
    }

    /** The service as RadioFragment binds it; its ad server answers with [answer] once [bind] is done. */
    private fun start(bind: (AdmanPlayerService) -> Unit = {}, answer: (String) -> MockResponse): AdmanPlayerService {
        // Released by countDown at the end of start(). Every request blocks on it for up to 10 s
        // before being answered.
        val bound = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // Only the path without its query string is passed on, so answers can match "/vast"
            // exactly.
            override fun dispatch(request: RecordedRequest) =
                answer(request.path.substringBefore('?').also { bound.await(10, TimeUnit.SECONDS) })
        }
        System.setProperty("adman.server", server.url("/vast").toString())
        val service = Robolectric.buildService(AdmanPlayerService::class.java).create().get()
        service.setCallback(callback)
        bind(service)
        bound.countDown()
        return service
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper between checks so that posted
     * callbacks run.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun readyAdShowsTheBannerAndAStationChangePlaysItThenTheStationResumes() {
        // An 8x2 PNG built with ImageIO and served as the companion image.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // the banner's slot, as MusicActivity's layout has it
        val slot = FrameLayout(activity).apply { id = R.id.adBanner }
        // The content now holds only the slot, so its child count later shows whether anything
        // added during playback has been removed.
        activity.setContentView(slot)
        // The banner view is bound to the ad player while the server still holds its answers back.
        val service = start({ it.getAdman()!!.bind(AdmanBannerView(activity)) }) { path ->
            when (path) {
                "/vast" -> MockResponse().setBody(vast(server.url("/ad.mp3").toString(), server.url("/c.png").toString()))
                "/c.png" -> MockResponse().setBody(Buffer().write(png.toByteArray()))
                else -> MockResponse()
            }
        }
        val adman = service.getAdman()!!

        // Ready alone is not enough: the companion bitmap must also have reached the image view
        // inside the banner.
        waitFor { adman.isReady() && slot.childCount == 1 && ((slot.getChildAt(0) as ViewGroup).getChildAt(0) as AdImageView).bitmap != null }
        // A loaded ad has fired no callback yet.
        assertEquals(emptyList<String>(), events)

        // Playing the ad requests audio focus first.
        service.playAd()
        assertNotNull(shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest)
        // tasks that the image load posted may still stand before the ad's STARTED
        while (events.isEmpty() && !shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(listOf("pause"), events)
        // While the ad plays, a view with the positive-response id is present in the content.
        assertNotNull(content.findViewById(R.id.adman_response_positive))

        // Running every remaining task ends the ad: stopped follows pause, the content is back to
        // just the slot, and the slot is emptied.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("pause", "stopped"), events)
        assertEquals(1, content.childCount)
        assertEquals(0, slot.childCount)
    }

    @Test
    fun failedLoadAndFocusLossStop() {
        // A 500 from the ad server is expected to end in exactly one stopped.
        val service = start { MockResponse().setResponseCode(500) }
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("stopped"), events)

        events.clear()
        // Losing focus stops exactly once and abandons focus with the service itself as the
        // listener.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(setOf("stopped"), events.toSet())
        assertEquals(listOf("stopped"), events)
        assertSame(service, shadowOf(service.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAbandonedAudioFocusListener)
    }

    @Test
    fun aRestartWithNoIntentIsNoCommandAndAPauseCancelsTheStopTimeout() {
        val service = start { path -> MockResponse().setBody(if (path == "/vast") vast(server.url("/ad.mp3").toString(), server.url("/c.png").toString()) else "") }
        waitFor { service.getAdman()!!.isReady() }
        shadowOf(Looper.getMainLooper()).idle()
        // the system restarts the sticky service with no intent
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        // scheduleStop starts a timeout, and a PAUSE command inside it cancels it, so nothing has
        // fired 15 s later.
        service.scheduleStop()
        service.onStartCommand(Intent(AdmanPlayerService.PAUSE), 0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), events)
        // Scheduled again without a pause, the timeout expires within 15 s and the callback
        // reports ready.
        service.scheduleStop()
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        assertEquals(listOf("ready"), events)
    }
}
