/*
 * Drives the library tab of MusicActivity against a MockWebServer that serves news lists for the
 * slider, read-now and popular kinds. It then checks the rows, the picture requests, the detail
 * screen and the back step. The dispatcher picks its answer from the type query parameter and
 * records every path, so picture loads against the media base can be checked afterwards. A second
 * test binds single rows through both news adapters to check the date format. The API and media
 * bases are system properties aimed at the server and are cleared in finally, together with the
 * server shutdown.
 */
package library

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.app.MonteApp
import rmg.droid.montecarlo.network.entity.ApiChannel
import rmg.droid.montecarlo.network.entity.Item
import rmg.droid.montecarlo.ui.activity.MusicActivity
import rmg.droid.montecarlo.ui.activity.bindAdService
import rmg.droid.montecarlo.ui.activity.waitFor
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LibraryFragmentTest {

    /**
     * The id is built into several of the string arguments, so a bound row can be matched back to
     * its item by text. The date goes in the first argument.
     */
    private fun item(id: String, date: String) = Item(date, "", "$id.png", "News $id", "", id, "<p>Text of $id</p>")

    /**
     * Reads the title of each attached child, not of every adapter item. The slider uses a
     * different row layout, so it also uses a different title id.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(
            if (list.id == R.id.librarySlider) R.id.sliderTitle else R.id.newsTitle).text.toString() }

    @Test
    fun listsTheNewsOfEachKindAndATapOpensTheDetail() {
        val server = MockWebServer()
        // A copy-on-write list, because the dispatcher adds paths from server threads while the
        // test thread reads them in waitFor.
        val paths = CopyOnWriteArrayList<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths += request.path!!
                // The Radio screen under it asks too: anything but the news gets a 404.
                val ids = mapOf("slider" to "s1", "read_now" to "r1,r2", "popular" to "p1")
                        .get(request.requestUrl!!.queryParameter("type"))?.split(",") ?: return MockResponse().setResponseCode(404)
                // Each id becomes one JSON item, and total is set to the id count, so the "r1,r2"
                // entry gives two rows.
                val items = ids.joinToString(",") {
                    """{"id":"$it","name":"News $it","strip_body":"","body":"<p>Text of $it</p>","picture_path":"$it.png","rss_picture_path":"","publicated_at":"2024-06-02 11:30:00"}"""
                }
                return MockResponse().setBody("""{"page":1,"pages":1,"per_page":3,"total":${ids.size},"items":[$items]}""")
            }
        }
        server.start()
        // Set before the activity is built, so its API and picture requests reach this server.
        System.setProperty("api.url", server.url("/api/").toString())
        System.setProperty("media.url", server.url("/").toString())
        try {
            // One channel is loaded before MusicActivity starts.
            MonteApp.instance().loadChannels(listOf(ApiChannel("main", "Main", null, null, 1)))
            bindAdService()
            val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
            // Opens the library tab. The idle lets the fragment transaction and the first posted
            // work run.
            activity.requireViewById<View>(R.id.thirdTab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val lists = listOf(R.id.librarySlider, R.id.libraryReadNow, R.id.libraryPopular).map { activity.requireViewById<RecyclerView>(it) }
            // Polls for up to 5 s. Each pass sleeps so the server threads can answer, then
            // advances the main looper by 20 ms so posted results are delivered. The loop ends
            // once all three lists have at least one child.
            val end = System.currentTimeMillis() + 5000
            while (lists.any { it.childCount == 0 }) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
            // The order follows the server's ids: one slider row, two read-now rows, one popular
            // row.
            assertEquals(listOf(listOf("News s1"), listOf("News r1", "News r2"), listOf("News p1")), lists.map { texts(it) })
            // Each row's picture is asked of the media.url server, its path after the base.
            waitFor(5000) { paths.containsAll(listOf("/s1.png", "/r1.png", "/r2.png", "/p1.png")) }

            // The second read-now row holds item r2.
            lists[1].getChildAt(1).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The detail screen is looked up by a tag equal to its class name.
            val detail = activity.supportFragmentManager.findFragmentByTag(DetailFragment::class.java.name)!!.requireView()
            assertEquals("News r2", detail.requireViewById<TextView>(R.id.detailTitle).text.toString())
            // The server's "yyyy-MM-dd HH:mm:ss" value is expected as day.month.year.
            assertEquals("02.06.2024", detail.requireViewById<TextView>(R.id.detailDate).text.toString())
            // Compared after trimming, so only the paragraph's text matters and not the whitespace
            // around it.
            assertEquals("Text of r2", detail.requireViewById<TextView>(R.id.detailBody).text.toString().trim())

            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            // Back removes the detail fragment, so its tag no longer resolves.
            assertEquals(null, activity.supportFragmentManager.findFragmentByTag(DetailFragment::class.java.name))
        } finally {
            // Runs even when an assertion fails, so no later test inherits the properties or a
            // running server.
            System.clearProperty("api.url")
            System.clearProperty("media.url")
            server.shutdown()
        }
    }

    /** Both kinds of rows show "yyyy-MM-dd..." as "dd.MM.yyyy". */
    @Test
    fun newsRowsShowTheDateAsDayMonthYear() {
        // Used only as the parent for inflation. The rows are bound directly, without a
        // RecyclerView.
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val readNow = ReadNowAdapter(object : ReadNowAdapter.ItemClickListener {
            override fun onItemClick(item: Item) {}
        })
        val popular = PopularNewsAdapter(object : PopularNewsAdapter.PopularNewsClickListener {
            override fun onItemClick(item: Item) {}
        })
        // The two inputs differ in their separator and their time part, yet both must produce the
        // same day-first form.
        readNow.addItems(listOf(item("a", "2023-01-09T08:05:00")))
        popular.addItems(listOf(item("b", "2024-12-31 23:59:59")))
        val readRow = readNow.onCreateViewHolder(parent, 0).also { readNow.onBindViewHolder(it, 0) }.itemView
        val popularRow = popular.onCreateViewHolder(parent, 0).also { popular.onBindViewHolder(it, 0) }.itemView
        assertEquals("09.01.2023", readRow.requireViewById<TextView>(R.id.newsDate).text.toString())
        assertEquals("31.12.2024", popularRow.requireViewById<TextView>(R.id.newsDate).text.toString())
    }
}
