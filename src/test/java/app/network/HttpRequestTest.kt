/*
 * Runs HttpRequest and its helpers against a local MockWebServer or a raw ServerSocket, under
 * Robolectric. Each test starts a request with a ResponseCallback. run() turns that callback into
 * a blocking CompletableFuture, so the test gets back either the delivered data or the Throwable
 * and casts it to the type it expects. The tests cover image decoding, POST body encoding,
 * redirects, status errors, response closing, connect timeouts and query building. The shared
 * server is shut down after each test.
 */
package app.network

import android.graphics.Bitmap
import images.ImageLoader
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server and its
     * own queue of responses.
     */
    private val server = MockWebServer()

    /**
     * Resolves a path against the server's address, so "/a.png" becomes a full http URL on the
     * server's host and port.
     */
    private fun url(path: String) = server.url(path).toString()

    @After
    fun stop() = server.shutdown()

    /** Gives the body text; sets form fields / JSON body as a subclass would. */
    private class TextRequest(fields: Map<String, String>? = null, json: JSONObject? = null) : HttpRequest<String>() {
        // The fields are set in init, so they are already in place when start or get is called on
        // the new object.
        init { formFields = fields; jsonBody = json }
        // Reads the whole body as text and passes it to onSuccess. The !! throws if the response
        // has no body.
        override fun parseResponse(response: Response, callback: ResponseCallback<String>) =
            callback.onSuccess(response.body()!!.string())
    }

    /**
     * Success and error both complete the same future, so the result is D or a Throwable. If
     * neither callback fires within the given seconds (10 by default), get throws
     * TimeoutException. Any later completion after the first is ignored.
     */
    private fun <D> run(seconds: Long = 10, start: (ResponseCallback<D>) -> Unit): Any? {
        val result = CompletableFuture<Any?>()
        start(object : ResponseCallback<D> {
            override fun onSuccess(data: D) { result.complete(data) }
            override fun onError(throwable: Throwable) { result.complete(throwable) }
        })
        return result.get(seconds, TimeUnit.SECONDS)
    }

    @Test
    fun imageLoaderDeliversTheDecodedBitmap() {
        // Encodes a 3x2 RGB image as PNG in memory with ImageIO. The loader's Bitmap must come
        // back with those same dimensions.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        // The cast throws ClassCastException if the loader reported a Throwable instead of a
        // Bitmap.
        val bitmap = run<Bitmap> { ImageLoader().load(url("/a.png"), it) } as Bitmap
        assertEquals(3, bitmap.width)
        assertEquals(2, bitmap.height)
    }

    @Test
    fun postSendsTheFormOrTheJsonBody() {
        // Queues one response for each of the two POSTs below.
        repeat(2) { server.enqueue(MockResponse().setBody("ok")) }
        val post = url("/post")
        // A space in a form value must be percent-encoded as %20, not as "+". So "1 2" is sent as
        // a=1%202.
        run<String> { TextRequest(mapOf("a" to "1 2")).start(post, HttpMethod.POST, null, it) }
        assertEquals("a=1%202", server.takeRequest().body.readUtf8())
        // When form fields and a JSON body are both set, only the JSON is sent, with an
        // application/json content type.
        run<String> { TextRequest(mapOf("a" to "1"), JSONObject("{\"b\":2}")).start(post, HttpMethod.POST, null, it) }
        val json = server.takeRequest()
        assertEquals("{\"b\":2}", json.body.readUtf8())
        assertTrue(json.getHeader("Content-Type")!!.startsWith("application/json"))
    }

    @Test
    fun redirectsAreFollowedCyclesAndErrorCodesFail() {
        // Builds a 302 response whose Location is an absolute URL on the same server.
        fun redirect(to: String) = MockResponse().setResponseCode(302).setHeader("Location", server.url(to))
        server.enqueue(redirect("/b"))
        server.enqueue(MockResponse().setBody("landed"))
        // One redirect from /a to /b, then a body. The client follows the redirect and delivers
        // "landed".
        assertEquals("landed", run<String> { TextRequest().get(url("/a"), it) })

        // The redirects go /a to /b to /a and on again. The client must stop with an error
        // starting "Cyclic Redirect" rather than keep following them.
        server.enqueue(redirect("/b"))
        server.enqueue(redirect("/a"))
        server.enqueue(redirect("/b"))
        val cyclic = run<String> { TextRequest().get(url("/a"), it) } as Throwable
        assertTrue(cyclic.message, cyclic.message!!.startsWith("Cyclic Redirect"))

        // A 404 arrives through onError, with a message that starts with the status code.
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = run<String> { TextRequest().get(url("/c"), it) } as Throwable
        assertTrue(missing.message, missing.message!!.startsWith("HTTP status code 404"))
    }

    @Test
    fun redirectAndErrorResponsesAreClosed() {
        // Port 0 binds a free port on localhost. The test writes raw HTTP itself, so it can see
        // when the client closes each connection.
        ServerSocket(0, 50, InetAddress.getByName("localhost")).use { socket ->
            val url = "http://localhost:${socket.localPort}"
            // each answer has a body and asks to close the connection, which the client does once it closes the response
            val closed = CompletableFuture.supplyAsync {
                // Answers two connections in turn: first a 302 to /b, then a 404 for the
                // redirected request.
                listOf("302 Found\r\nLocation: $url/b", "404 Not Found").map { head ->
                    socket.accept().use {
                        it.soTimeout = 5000
                        val input = it.getInputStream().bufferedReader()
                        // Skips the request line and headers up to the blank line. The !! throws
                        // if the client closes the connection before the headers end.
                        while (input.readLine()!!.isNotEmpty()) {}
                        // Each answer has a 4-byte body that the client has to read or drop.
                        it.getOutputStream().write("HTTP/1.1 $head\r\nConnection: close\r\nContent-Length: 4\r\n\r\nbody".toByteArray())
                        // read() returns -1 only once the client has closed its side. The 5000 ms
                        // socket timeout makes read throw instead of hanging, which fails the
                        // future.
                        input.read() == -1
                    }
                }
            }
            val error = run<String> { TextRequest().get("$url/a", it) } as Throwable
            assertTrue(error.message, error.message!!.startsWith("HTTP status code 404"))
            // Both the redirect connection and the error connection must have been closed by the
            // client.
            assertEquals(listOf(true, true), closed.get(10, TimeUnit.SECONDS))
        }
    }

    @Test
    fun aStalledConnectFailsAfterTheDefaultTimeout() {
        // A backlog of 1, with accept() never called, lets the pending-connection queue fill up.
        ServerSocket(0, 1, InetAddress.getByName("localhost")).use { socket ->
            // with the server's queue full and nothing accepted, a further connect stalls
            val queued = mutableListOf<Socket>()
            // Connects until one attempt fails within 1000 ms. Each socket, including the one that
            // failed, is added to queued before connect, so all of them are closed below.
            while (runCatching { Socket().also { queued += it }.connect(socket.localSocketAddress, 1000) }.isSuccess) {}
            // Waits 20 s instead of the usual 10, so the client's own connect timeout can run out
            // first. The result must be a SocketTimeoutException.
            assertTrue(run<String>(20) { TextRequest().get("http://localhost:${socket.localPort}/", it) } is SocketTimeoutException)
            queued.forEach { it.close() }
        }
    }

    @Test
    fun urlBuilderAppendsOnlyNewKeysAndSkipsNulls() {
        // The existing "a=1" is kept and the new a=2 is dropped. The null "b" is left out. "x y"
        // is encoded with "+" here, unlike the %20 used in form bodies.
        val builder = UrlBuilder("http://localhost/p?a=1")
        builder.addParam("a", 2)
        builder.addParam("b", null)
        builder.addParam("c", "x y")
        assertEquals("http://localhost/p?a=1&c=x+y", builder.toString())
    }
}
