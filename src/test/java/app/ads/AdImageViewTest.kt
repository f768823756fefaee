/*
 * Tests an ad image view against a local mock server. A real URL is fetched, decoded and shown as
 * the view's drawable. An empty URL skips the network and only runs the callback.
 */
package app.ads

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AdImageViewTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.shutdown()

    @Test
    fun showsTheLoadedBitmap() {
        // Encodes a 4×3 RGB image as PNG with the JVM image library, so the decoded width can be
        // checked as 4.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        val view = AdImageView(context, server.url("/banner.png").toString(), null)
        val done = CountDownLatch(1)
        view.loadImage { done.countDown() }
        // The callback may fire off the test thread, so the latch waits up to ten seconds for it.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Drains the main looper so that work posted there has run before the view is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, view.bitmap.width)
        assertSame(view.bitmap, (view.drawable as BitmapDrawable).bitmap)
        assertEquals("/banner.png", server.takeRequest().path)
    }

    @Test
    fun emptyUrlRunsTheCallbackOnceWithoutLoading() {
        var runs = 0
        val view = AdImageView(context, "", null)
        view.loadImage { runs++ }
        assertEquals(1, runs)
        assertNull(view.drawable)
        // Zero requests shows that no fetch was tried.
        assertEquals(0, server.requestCount)
    }
}
