/*
 * Checks how ITunesCoverResolver turns a track into a music search request and parses the answer
 * into a TrackInfo. The mock server acts as the JVM's HTTP proxy, so the request line it records
 * holds the full absolute URL. Each lookup is given exactly one queued body.
 */
package media.cover

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import rmg.droid.rmgcore.entity.Track

class ITunesCoverResolverTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The lookup reaches the search through the JVM's HTTP proxy setting.
        server.start()
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    private fun lookup(body: String): TrackInfo? {
        server.enqueue(MockResponse().setBody(body))
        // The search term is the track's two strings joined by a space, URL-encoded as %20.
        return ITunesCoverResolver.lookup(Track("North Pier", "Low Tide"))
    }

    @Test
    fun parsesTheSearchAnswer() {
        // The 100x100 artwork URL is expected back with that size part replaced by 600x600, and
        // the duration stays in milliseconds.
        assertEquals(TrackInfo("http://img.test/600x600bb.jpg", 243000),
            lookup("""{"results":[{"artworkUrl100":"http://img.test/100x100bb.jpg","trackTimeMillis":243000}]}"""))
        assertEquals("GET http://itunes.apple.com/search?term=North%20Pier%20Low%20Tide&media=music&entity=song HTTP/1.1",
            server.takeRequest().requestLine)
    }

    @Test
    fun missingFieldsGiveDefaultsOrNothing() {
        // A result with no artwork gives an empty URL. No duration, or no result at all, gives
        // null.
        assertEquals(TrackInfo("", 176000), lookup("""{"results":[{"trackTimeMillis":176000}]}"""))
        assertNull(lookup("""{"results":[{"trackName":"Low Tide"}]}"""))
        assertNull(lookup("""{"resultCount":0,"results":[]}"""))
    }
}
