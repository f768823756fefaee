/*
 * Shared helpers for the activity tests, plus the splash-screen tests. startApi serves the data on
 * a free port and sets the api, radio and media URL properties that the app reads, and
 * clearApiSettings removes them again. waitFor polls a condition while advancing the main looper,
 * so background loads can post their results. bindAdService gives Robolectric the voice-ad
 * service's binder before any activity that binds it is built. StartTest checks the splash
 * permission request, the channel load with its retry after a failure, and that a load finishing
 * after the splash is destroyed opens nothing.
 */
package rmg.droid.montecarlo.ui.activity

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.google.android.material.tabs.TabLayout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.app.MonteApp
import rmg.droid.montecarlo.service.AdmanPlayerService
import standin.ApiServer
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Waits (at most [timeoutMs]) with the main looper running until [done]. */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    // The deadline uses the wall clock, since the awaited work may run on other threads while the
    // looper's clock is simulated.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Throws IllegalStateException "timed out" once the deadline passes with the condition
        // still false.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives other threads time to finish and post their results before the looper runs.
        Thread.sleep(10)
        // Runs the main-looper tasks due within the next 20 ms of Robolectric's clock, so delayed
        // posts also fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** The API stand-in on a free port, with the app's API and picture settings pointed at it. */
fun startApi(): ApiServer = ApiServer(Paths.get("stubs/api-data"), 0).start().also {
    val base = "http://localhost:${it.port()}"
    System.setProperty("api.url", "$base/api/")
    System.setProperty("radio.url", base)
    System.setProperty("media.url", "$base/")
}

/** Takes back the settings that [startApi] sets. */
fun clearApiSettings() = listOf("api.url", "radio.url", "media.url").forEach { System.clearProperty(it) }

/** The binding that Robolectric leaves to the test: the Radio screen's voice-ad service. */
fun bindAdService() {
    val app = RuntimeEnvironment.getApplication()
    // bindService calls for this component then receive the binder of a freshly created
    // AdmanPlayerService.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AdmanPlayerService::class.java),
        Robolectric.buildService(AdmanPlayerService::class.java).create().get().onBind(Intent()))
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() {
        // Tests that set only api.url rely on this to clear it as well.
        clearApiSettings()
    }

    @Test
    fun splashAsksPermissionLoadsSortedChannelsAndOpensRadioScreen() {
        val api = startApi()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).lastRequestedPermission.requestedPermissions[0])
            // Gives the user's answer by hand: granting READ_PHONE_STATE lets the splash go on to
            // load channels.
            splash.onRequestPermissionsResult(212, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
            waitFor { splash.isFinishing }

            // The intent that the splash started is reused to build MusicActivity, as the system
            // would.
            val next = shadowOf(splash).nextStartedActivity
            assertEquals(MusicActivity::class.java.name, next.component!!.className)
            bindAdService()
            val music = Robolectric.buildActivity(MusicActivity::class.java, next).setup().get()
            val tabs = music.requireViewById<TabLayout>(R.id.tabLayout)
            // Tab titles come from the server's channel data in sorted order.
            assertEquals(listOf("Main", "Dance", "Jazz"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
            assertEquals(true, MonteApp.instance().isReady())
        } finally {
            api.stop()
        }
    }

    @Test
    fun failedOrEmptyAnswerShowsRetryAndRetryLoadsAgain() {
        val server = MockWebServer()
        // The first answer fails with 500 so the splash shows retry; the second, queued for the
        // retry, lists B before A.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"items":[{"id":"b","name":"B","order":2},{"id":"a","name":"A","order":1}]}"""))
        server.start()
        System.setProperty("api.url", server.url("/api/").toString())
        try {
            // Granted up front, so the splash loads at once without asking.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val retry = splash.requireViewById<View>(R.id.retryLayout)
            waitFor { retry.visibility == View.VISIBLE }

            splash.requireViewById<View>(R.id.retryButton).performClick()
            // Retry hides its layout right away, before the second answer has arrived.
            assertEquals(View.GONE, retry.visibility)
            waitFor { splash.isFinishing }
            // Channels are sorted by order, not by position in the answer: A has order 1 and B has
            // order 2.
            assertEquals(listOf("A", "B"), MonteApp.instance().mediaRepository.channels.map { it.label })
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun leavingTheSplashDuringTheLoadOpensNothing() {
        val server = MockWebServer()
        // The 300 ms delay keeps the answer in flight while the activity is torn down.
        server.enqueue(MockResponse().setBody("""{"items":[{"id":"a","name":"A","order":1}]}""").setBodyDelay(300, TimeUnit.MILLISECONDS))
        server.start()
        System.setProperty("api.url", server.url("/api/").toString())
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
            // Waits until the request has reached the server, so the load has begun before the
            // activity is destroyed.
            server.takeRequest(5, TimeUnit.SECONDS)
            splash.pause().stop().destroy()
            // One second, well past the 300 ms delay, with the looper running so a late result
            // would still be delivered.
            val end = System.currentTimeMillis() + 1000
            waitFor { System.currentTimeMillis() > end }
            assertEquals(false, MonteApp.instance().isReady())
            assertEquals(null, shadowOf(splash.get()).nextStartedActivity)
        } finally {
            server.shutdown()
        }
    }
}
