/*
 * Checks that Channel.loadHistory fills the current track, the song history and the cover from one
 * mock server. The data-stream URL points at the server directly, while the system proxy
 * properties send the cover search through the same server, whose dispatcher answers by path. The
 * test polls until the cover URL appears and then checks all three values.
 */
package rmg.droid.rmgcore.entity

import android.os.Looper
import media.cover.CoversManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelTest {

    @Test
    fun dataStreamFillsCurrentSongHistoryAndCover() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // The data stream on its path; the cover search reaches the same server as the HTTP proxy.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path.startsWith("/playing")) """{"Current":{"startTime":"2024-05-01 12:00:00",
                    "song":"Low Tide","artist":"North Pier"},"History":[{"song":"Paper Boats","artist":"Mira Vale"}]}"""
                else """{"results":[{"artworkUrl100":"http://img.test/a/100x100bb.jpg"}]}""")
        }
        server.start()
        // HTTP requests that follow the JVM proxy settings now go through the mock server; the
        // finally block removes them.
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
        try {
            val channel = Channel("Main", "http://127.0.0.1/stream", server.url("/playing").toString(), "Main channel",
                "You are listening", 0, 0, CoversManager(RuntimeEnvironment.getApplication()), true, "main")
            channel.loadHistory()
            // Up to 100 rounds of 50 ms, about 5 s, and the loop ends without failing: a cover
            // that never arrives shows up as a failed assertion below.
            for (i in 0 until 100) {
                if (channel.cover.url != null) break
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }

            // Track takes the artist, then the song, both from the Current entry.
            assertEquals(Track("North Pier", "Low Tide"), channel.track)
            assertEquals(listOf("Paper Boats"), channel.songsHistory?.map { it.song })
            // The 100x100bb artwork URL from the search answer must come back as 600x600bb.
            assertEquals("http://img.test/a/600x600bb.jpg", channel.cover.url)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            server.shutdown()
        }
    }
}
