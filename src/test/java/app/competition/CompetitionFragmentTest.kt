/*
 * Robolectric tests of the competition screen against a mock server. The dispatcher maps request
 * paths to canned JSON for the competition, its time slots and two participant pages, and serves a
 * rules PDF. System properties point the API and station URLs at the server; the view model's
 * setting reads these before its string resources. The mutable fields let a test change the slots,
 * the body delay and the rules status between loads.
 */
package app.competition

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.ui.activity.waitFor
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CompetitionFragmentTest {
    private val server = MockWebServer()
    /**
     * Hour slots per date. The server clock reads 15.06 12:00, so here the 11:30 slot is in
     * progress.
     */
    private var slots = """[{"15.06": ["08:00", "11:30"]}]"""
    /**
     * Records each participants page as it is requested, in order.
     */
    private val pages = mutableListOf<String>()
    /**
     * Delay in milliseconds before the competition body is sent.
     */
    private var delay = 0L
    private var rulesStatus = 200

    @Before
    fun setUp() {
        server.setDispatcher(object : Dispatcher() {
            // request.path includes the query string, so each participants page has its own case.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/competition" -> json("""{"rules": "/files/rules.pdf", "strip_body": "Send a photo", "image_mobile": "/c.png"}""").setBodyDelay(delay, TimeUnit.MILLISECONDS)
                "/api/competition/time" -> json("""{"server_date": "15.06", "server_time": "12:00", "time": $slots}""")
                "/api/competition/participants?page=1" -> page(1, "Ann", "Bob")
                "/api/competition/participants?page=2" -> page(2, "Eve")
                "/files/rules.pdf" -> MockResponse().setResponseCode(rulesStatus).setBody("%PDF-1.4 rules")
                else -> MockResponse().setResponseCode(404)
            }
        })
        server.start()
        // Set after start, since server.url needs the port the server bound.
        System.setProperty("api.url", server.url("/api/").toString())
        // The trailing slash is cut so that relative paths such as /files/rules.pdf join with a
        // single slash.
        System.setProperty("station.url", server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("api.url")
        System.clearProperty("station.url")
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Builds one page: three participants in total, two per page, so page 1 holds two names and
     * page 2 holds one. Picture paths are absolute server URLs.
     */
    private fun page(page: Int, vararg names: String): MockResponse {
        pages += "page=$page"
        val items = names.joinToString { """{"created_at": "01.06", "name": "$it", "comment": "", "picture_path": "${server.url("/p/$it.jpg")}"}""" }
        return json("""{"page": $page, "total": 3, "per_page": 2, "pages": 2, "items": [$items]}""")
    }

    private fun <T : View> View.at(id: Int): T = findViewById<T>(id)!!

    /**
     * Hosts a new fragment in a new activity. It returns once the competition text is filled,
     * which shows that the competition response was handled.
     */
    private fun show(): Pair<AppCompatActivity, View> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = CompetitionFragment.create()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        waitFor(5000) { view.at<TextView>(R.id.competition_text).text.isNotEmpty() }
        return activity to view
    }

    @Test
    fun participateShowsOnlyInsideAnActiveHourSlot() {
        val (_, view) = show()
        // At 12:00 on 15.06, the 11:30 slot began 30 minutes earlier, so the participate button
        // appears.
        waitFor(5000) { view.at<View>(R.id.participate).visibility == View.VISIBLE }
        assertEquals("Send a photo", view.at<TextView>(R.id.competition_text).text.toString())

        // At 12:00, the 10:59 slot ended a minute ago, 12:30 hasn't started, and 14.06 is another
        // day, so no slot is active.
        slots = """[{"15.06": ["10:59", "12:30"]}, {"14.06": ["11:30"]}]"""
        val (_, later) = show()
        // Waits until the second screen's requests have reached the server, then lets posted UI
        // work run for 200 ms.
        waitFor(5000) { server.requestCount >= 6 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, later.at<View>(R.id.participate).visibility)
    }

    @Test
    fun aLoadCutByAStopStartsAgainAndOneCutByLeavingCallsNothingBack() {
        // The 300 ms delay keeps the competition load pending while the activity stops.
        delay = 300
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val manager = controller.get().supportFragmentManager
        val fragment = CompetitionFragment.create()
        manager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        controller.pause().stop()
        // The text must still arrive after the restart, so a load cut short by the stop has to
        // start again.
        controller.start().resume()
        waitFor(5000) { fragment.requireView().at<TextView>(R.id.competition_text).text.isNotEmpty() }

        val leaving = CompetitionFragment.create()
        manager.beginTransaction().add(android.R.id.content, leaving).commitNow()
        // This second fragment is removed while its own delayed load is still pending.
        manager.beginTransaction().remove(leaving).commitNow()
        val end = System.currentTimeMillis() + 1000
        // Waits one real second, longer than the 300 ms delay, so any late callback has time to
        // show.
        waitFor { System.currentTimeMillis() > end }
        // No dialog appeared, so the removed fragment called nothing back.
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }

    @Test
    fun participantsPageInAndPictureOpensTheImageDialog() {
        val (_, view) = show()
        val list = view.at<RecyclerView>(R.id.participants_list)
        // Three items means both pages were merged into the list.
        waitFor(5000) { list.adapter!!.itemCount == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Each page was requested once, in order.
        assertEquals(listOf("page=1", "page=2"), pages)

        list.getChildAt(0).at<View>(R.id.participant_picture).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.image) != null)
        dialog.findViewById<View>(R.id.close)!!.performClick()
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun rulesOpenThroughTheChooserOrShowTheNoReaderDialogAndAnErrorStatusEndsTheLoading() {
        // FileProvider keeps the roots it found first (an earlier test's temporary directories).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val (activity, view) = show()
        view.at<View>(R.id.rules).performClick()
        waitFor(5000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser carries the viewer intent as its EXTRA_INTENT.
        val viewer = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", viewer.type)
        assertEquals("rmg.droid.montecarlo.fileprovider", viewer.data!!.authority)
        // The PDF is saved as the single file in the app's external Downloads directory.
        val file = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()!!.single()
        assertEquals("%PDF-1.4 rules", file.readText())
        assertEquals(View.GONE, view.at<View>(R.id.loading_layout).visibility)

        // With activity checks on, starting an intent that no activity resolves fails, so the next
        // tap takes the no-reader path.
        shadowOf(activity.application).checkActivities(true)
        view.at<View>(R.id.rules).performClick()
        waitFor(5000) { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("На устройстве нет приложения для чтения pdf файлов.", message.text.toString())

        // With a 404 for the rules file, the loading layout must still hide.
        rulesStatus = 404
        view.at<View>(R.id.rules).performClick()
        waitFor(5000) { view.at<View>(R.id.loading_layout).visibility == View.GONE }
    }
}
