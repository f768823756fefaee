/*
 * Checks, under Robolectric against a MockWebServer, that CompetitionViewModel registers the
 * device before it sends the push token, and registers it only once. Each test gets a fresh server
 * whose /api/ URL is set as the system property api.url, and the property is cleared again when
 * the server shuts down. The server hands out its queued replies in the order the requests arrive.
 */
package viewmodel

import android.app.Application
import android.os.Looper
import app.prefs.deviceId as storedDeviceId
import app.prefs.hasDeviceId
import com.google.firebase.iid.FirebaseInstanceId
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CompetitionViewModelTest {

    private val server = MockWebServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("api.url", server.url("/api/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("api.url")
        server.shutdown()
    }

    @Test
    fun prepareGetsTheDeviceIdOnceAndThenTheTokenIsSent() {
        // This reply answers the registration with id dev-7, which the test then expects both in
        // storage and in the token body; the empty second reply answers the token post.
        server.enqueue(MockResponse().setBody("""{"id":"dev-7"}"""))
        server.enqueue(MockResponse().setBody("{}"))
        val viewModel = CompetitionViewModel(app)

        // Without a device id the token waits for prepare: the first request is the registration.
        viewModel.refreshToken()
        viewModel.prepare()
        // The !! fails the test if no request arrives within 5 s.
        val register = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /api/devices HTTP/1.1", register.requestLine)
        // Idles the main looper every 10 ms until the device id is stored or 5 s pass; on timeout
        // the assertion below fails instead of the test hanging.
        val until = System.currentTimeMillis() + 5000
        while (!app.hasDeviceId && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("dev-7", app.storedDeviceId)
        val token = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /api/tokens HTTP/1.1", token.requestLine)
        // The body is compared as exact text, so key order and spacing count too.
        assertEquals("""{"device_id":"dev-7","token":"${FirebaseInstanceId.getInstance().token}"}""", token.body.readUtf8())

        // With its id the device is not registered again.
        viewModel.prepare()
        // takeRequest gives null when no request comes within 300 ms, which here means the device
        // was not registered a second time.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }
}
