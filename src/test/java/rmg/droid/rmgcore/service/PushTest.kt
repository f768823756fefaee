/*
 * Starts the two Firebase services directly through Robolectric with the intents the framework
 * would deliver, then checks what they produce. A push message must post notification 1, whose tap
 * opens the splash screen. A token refresh must POST the stored device id and the current token to
 * the API set in api.url, where the mock server records the request.
 */
package rmg.droid.rmgcore.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.prefs.setDeviceId
import com.google.firebase.iid.FirebaseInstanceId
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rmg.droid.montecarlo.pns.RadioFirebaseInstanceIDService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun pushMessagePostsTheNotificationThatOpensTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // The message carries the title "any", yet the title expected below is "Radio", so the
        // notification's title does not come from this extra.
        Robolectric.buildService(RadioFirebaseMessagingService::class.java,
            Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "any")).create().startCommand(0, 1)

        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(1)
        assertEquals("Radio", shadowOf(notification).contentTitle)
        // The pending intent's saved intent is resolved through the package manager, so the check
        // is on the activity that a tap would open.
        val opened = shadowOf(notification.contentIntent).savedIntent
        // Removing the package-name prefix makes the check independent of the application id.
        assertEquals(".ui.activity.SplashActivity",
            app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name.removePrefix(app.packageName))
    }

    @Test
    fun tokenRefreshSendsTokenWithDeviceId() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        System.setProperty("api.url", server.url("/api/").toString())
        try {
            // Stored before the service starts, so its request can include the id.
            RuntimeEnvironment.getApplication().setDeviceId("device-1")
            Robolectric.buildService(RadioFirebaseInstanceIDService::class.java,
                Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)

            // Waits up to 5 s; a missing request gives null, and the !! then fails the test.
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("POST /api/tokens HTTP/1.1", request.requestLine)
            // The body must match exactly, with device_id before token.
            assertEquals("""{"device_id":"device-1","token":"${FirebaseInstanceId.getInstance().token}"}""",
                request.body.readUtf8())
        } finally {
            System.clearProperty("api.url")
            server.shutdown()
        }
    }
}
