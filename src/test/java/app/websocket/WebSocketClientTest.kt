/*
 * Runs WebSocketClient against a local SpeechServer on a free port. Each listener call is recorded
 * as a string in a blocking queue, so tests can assert the order of events. client() builds
 * request settings for a config and scheme, creates the client through the factory and installs
 * the recording listener. Audio is fed by putting ByteBuffers on the client's messageQueue. next()
 * waits up to 10 s for the next event and returns null if none arrives.
 */
package app.websocket

import android.os.SystemClock
import app.audio.AudioBuffers
import app.pool.BufferPool
import app.request.SpeechRequest
import app.speech.SpeechConfig
import app.speech.SpeechResult
import app.speech.SpeechTranscript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.speech.SpeechServer
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {

    /**
     * Port 0 lets the server pick a free port, which server.port then reports.
     */
    private val server = SpeechServer(0)
    private val events = LinkedBlockingQueue<String>()

    @After
    fun closeServer() = server.close()

    private fun client(config: SpeechConfig, scheme: String = "ws"): WebSocketClient {
        val settings = SpeechRequest.Settings().apply {
            endpoint = URI("$scheme://127.0.0.1:${server.port}/speech")
            this.config = config
            timeout = 30
        }
        return WebSocketClientFactory.create(WebSocketConfig.fromRequest(settings)).apply {
            setListener(object : WebSocketClient.Listener {
                override fun onError(reason: String, error: Throwable?) { events.add("error: $reason") }
                override fun onTimeout() { events.add("timeout") }
                override fun onResult(response: SpeechResult, text: String) { events.add("result: ${response.text}") }
                override fun onTranscript(response: SpeechTranscript) { events.add("transcript: ${response.text}") }
                override fun onStop() { events.add("stop") }
            })
        }
    }

    private fun next(): String? = events.poll(10, TimeUnit.SECONDS)

    @Test
    fun streamsQueuedAudioAndReportsTranscriptsStopAndResult() {
        val client = client(SpeechConfig("en", 16000))
        repeat(2) {
            // Each buffer holds 3200 zero bytes, filled and then flipped so it reads from the
            // start. The server reports 100 ms for each buffer.
            client.messageQueue.put(BufferPool.getInstance().obtain(3200).put(ByteArray(3200)).flip())
        }
        // The end-of-stream marker makes the server answer with stop and a final result after the
        // transcripts.
        client.messageQueue.put(AudioBuffers.END_OF_STREAM)
        client.start()

        // 2 buffers × 3200 bytes make 6400 bytes and 200 ms, with one transcript per buffer.
        assertEquals(listOf("transcript: heard 100 ms", "transcript: heard 200 ms", "stop",
            "result: 2 frames, 6400 bytes, 200 ms of en audio"), List(4) { next() })
        client.stop()

        // started again, the client streams again
        client.messageQueue.put(ByteBuffer.wrap(ByteArray(3200)))
        // The same client object can be started again after stop and streams new audio.
        client.start()
        assertEquals("transcript: heard 100 ms", next())
        client.stop()
    }

    @Test
    fun serverErrorMessageReachesOnError() {
        val client = client(SpeechConfig("en", 0))
        client.start()

        // The server rejects a sample rate of 0. Its message reaches onError after an "error: "
        // prefix.
        assertEquals("error: Unreadable request: sample rate 0", next())
        client.stop()
    }

    @Test
    fun noAnswerReachesOnTimeout() {
        val client = client(SpeechConfig("en", 16000))
        client.start()
        // no audio flows, so the server doesn't answer; the timeout waits on Robolectric's clock
        val event = (1..20).firstNotNullOfOrNull {
            SystemClock.sleep(30_000)
            events.poll(200, TimeUnit.MILLISECONDS)
        }

        assertEquals("timeout", event)
        // After a timeout the client reports that it is no longer running.
        assertEquals(false, client.isRunning)
    }

    @Test
    fun stopWhileStreamingEndsTheSending() {
        val client = client(SpeechConfig("en", 16000))
        client.messageQueue.put(ByteBuffer.wrap(ByteArray(3200)))
        client.start()
        assertEquals("transcript: heard 100 ms", next())
        client.stop()
        // Half a second of real time lets the stop take effect.
        Thread.sleep(500)

        // nothing waits for audio any more: a buffer queued now stays queued and nothing is sent
        client.messageQueue.put(ByteBuffer.wrap(ByteArray(3200)))
        assertEquals(null, events.poll(1, TimeUnit.SECONDS))
        // The buffer queued after stop is never taken, so it is still the only item in the queue.
        assertEquals(1, client.messageQueue.size)
    }

    @Test
    fun unsupportedSchemeIsRefused() {
        // An http endpoint makes building the client throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) { client(SpeechConfig("en", 16000), "http") }
    }
}
