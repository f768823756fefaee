/*
 * Shows ProgramFragment in an AppCompatActivity, with a MockWebServer serving a paged list of
 * programs. It follows paging, the first jump to a given program id, and how the title list and
 * the program list stay in step. The dispatcher builds each page from the request's "page"
 * parameter. The api.url system property points the code at the server and is cleared afterwards.
 * Replies arrive on other threads, so idleUntil mixes real sleeps with main-looper idling. page()
 * takes the next recorded request to check which page was asked for.
 */
package app.ui.program

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rmg.droid.montecarlo.R
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProgramFragmentTest {

    private val server = MockWebServer()

    /** Seven programs p1..p7, two a page (four pages). */
    @Before
    fun serve() {
        // A dispatcher answers whatever page is asked for, in any order, instead of using a fixed
        // queue.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A missing or non-numeric page parameter throws, which fails that request.
                val page = request.requestUrl!!.queryParameter("page")!!.toInt()
                // Page n holds ids 2n-1 up to min(2n, 7). Page 2 gives p3 and p4, and page 4 gives
                // only p7.
                val items = (page * 2 - 1..minOf(page * 2, 7)).joinToString(",") {
                    """{"id":"p$it","name":"Show $it","strip_body":"","body":"<b>Body $it</b>","picture_path":"/p$it.png","rss_picture_path":"","publicated_at":"2024-05-01 07:00:00"}"""
                }
                return MockResponse().setBody("""{"page":$page,"pages":4,"per_page":2,"total":7,"items":[$items]}""")
            }
        }
        // Started before url() is read, so the property holds the real port.
        server.start()
        System.setProperty("api.url", server.url("/api/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("api.url")
        server.shutdown()
    }

    /**
     * Polls for up to 5 s and throws IllegalStateException("timed out") past that. Each round
     * sleeps 10 ms of real time for network threads, then advances the main looper 20 ms. Once
     * done, another 100 ms lets layout and scrolling settle.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Waits up to 5 s for the next request. The !! fails the test if none came.
     */
    private fun page() = server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!.queryParameter("page")

    @Test
    fun pagesTitlesWithProgramsJumpsToUidAndStopsAfterLastPage() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ProgramFragment.create("p3")).commitNow()
        val titles = activity.requireViewById<RecyclerView>(R.id.programTitles)
        val programs = activity.requireViewById<RecyclerView>(R.id.programList)
        // Exactly one attached title view may show programSelected, or single throws. The result
        // is that view's adapter position.
        fun marked() = (0 until titles.childCount).map { titles.getChildAt(it) }
                .single { it.requireViewById<View>(R.id.programSelected).visibility == View.VISIBLE }
                .let { titles.getChildAdapterPosition(it) }
        // Adapter position of the first attached program view.
        fun shown() = programs.getChildAdapterPosition(programs.getChildAt(0))

        // Page 1 brings p1 and p2. p3 is not loaded yet, so the mark stays on position 0.
        idleUntil { programs.adapter!!.itemCount == 2 }
        assertEquals("1", page())
        assertEquals(2, titles.adapter!!.itemCount)
        assertEquals(0, marked())

        // Showing the last program loads page 2, which holds p3: both lists jump to it.
        programs.scrollToPosition(1)
        // Page 2 adds p3 and p4, and p3 sits at position 2.
        idleUntil { programs.adapter!!.itemCount == 4 }
        assertEquals("2", page())
        assertEquals(2, shown())
        assertEquals(2, marked())

        // The next page does not jump back to the uid; scrolling moves the mark.
        programs.scrollToPosition(3)
        idleUntil { programs.adapter!!.itemCount == 6 }
        assertEquals("3", page())
        assertEquals(3, shown())
        assertEquals(3, marked())

        // The last page loads, and nothing after it.
        programs.scrollToPosition(5)
        // Page 4 adds only p7, which makes 7 items.
        idleUntil { programs.adapter!!.itemCount == 7 }
        assertEquals("4", page())
        programs.scrollToPosition(6)
        idleUntil { shown() == 6 }
        assertEquals(6, marked())
        // With the last of the 4 pages loaded, no further request may arrive within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        // Tapping a title scrolls both lists to it and marks it.
        titles.scrollToPosition(1)
        // Title 1 has to be bound before it can be clicked.
        idleUntil { titles.findViewHolderForAdapterPosition(1) != null }
        titles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { shown() == 1 }
        assertEquals(1, marked())
    }
}
