/*
 * Streams audio from a blocking queue to a speech server over an OkHttp websocket and reports the
 * server's replies to a Listener. start() marks the client running and launches a SenderThread,
 * which arms a 30-second timeout on the timeout thread and opens the socket. Once the socket
 * opens, a single-thread executor sends the start request, then one binary message per queued
 * buffer until END_OF_STREAM, then an audio end message. Text messages from the server are sent to
 * the listener by type. stop() clears running, drops a pending timeout and interrupts the
 * executor. Errors and the timeout go through stop() before the listener hears of them.
 */
package app.websocket;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import java.net.ConnectException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import app.audio.AudioBuffers;
import app.pool.BufferPool;
import app.protocol.BinaryMessage;
import app.protocol.ClientMessages;
import app.protocol.ServerMessage;
import app.speech.SpeechConfig;
import app.speech.SpeechError;
import app.speech.SpeechResult;
import app.speech.SpeechTranscript;

import okio.ByteString;

/**
 * Websocket client that streams queued audio to the server and reports server messages to a
 * {@link Listener}.
 */
public class WebSocketClientImpl implements WebSocketClient {

    private final Uri uri;
    private final SpeechConfig config;
    /**
     * Built from the secure flag and used to encode every audio message and the end message.
     */
    private final ClientMessages.Options messageCodec;
    /**
     * Each client starts its own timeout thread here, kept for the client's life; stop() only
     * drops a pending timeout, so a restarted client times out again.
     */
    private final HandlerThread timeoutThread;
    /**
     * Runs posted callbacks on timeoutThread, so onTimeout() runs apart from the sending and
     * socket threads.
     */
    private final Handler timeoutHandler;

    /**
     * The thread to send messages.
     */
    private SenderThread senderThread;
    /**
     * This is what listens for this client's state.
     */
    private Listener listener;
    /**
     * Set from the socket's message callback, cleared by start() and read by the sending loop,
     * hence volatile.
     */
    private volatile boolean finished;
    /**
     * Callers put audio here through getMessageQueue(); the sending loop blocks on take() until a
     * buffer arrives.
     */
    private BlockingQueue<ByteBuffer> messageQueue = new LinkedBlockingQueue<>();
    /**
     * Read from socket callbacks, the timeout thread and the sending executor, hence volatile.
     */
    private volatile boolean running = false;

    /**
     * Guards senderThread between start() and stop().
     */
    private final Object lock = new Object();

    public WebSocketClientImpl(WebSocketConfig config) {
        uri = config.getUri();
        this.config = config.getConfig();
        messageCodec = ClientMessages.Options.create(config.isSecure());
        timeoutThread = new HandlerThread("Websocket Timeout");
        timeoutThread.start();
        timeoutHandler = new Handler(timeoutThread.getLooper());
    }

    private void notifyError(final String reason, final Throwable throwable) {
        // Checking running drops errors that arrive after stop(). Calling stop() first means the
        // listener already sees isRunning() as false.
        if (listener != null && running) {
            stop();
            listener.onError(reason, throwable);
        }
    }

    private void onTimeout() {
        if (listener != null && running) {
            stop();
            listener.onTimeout();
        }
    }

    @Override
    public BlockingQueue<ByteBuffer> getMessageQueue() {
        return messageQueue;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * A class to send audio messages over the websocket.
     */
    private class SenderThread extends Thread {

        private final WebSocketListener socketListener = new WebSocketListener();
        /**
         * Runs the sending loop, so the blocking take() never holds up OkHttp's socket callbacks.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public void run() {
            // Only stop() removes this callback, so it fires 30 seconds after the thread starts
            // unless the client has been stopped by then.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            }, 30_000L);

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .build();

            // Open the websocket; its events arrive on the listener.
            client.newWebSocket(new Request.Builder().url(uri.toString()).build(), socketListener);

            // Shut down the client's dispatcher executor.
            client.dispatcher().executorService().shutdown();
        }

        /**
         * Sends the speech config as a "request" text message before any audio.
         */
        private void sendStartRequest(WebSocket socket) throws JSONException {
            socket.send(ClientMessages.textMessage("request", config)
                    .getPayload());
        }

        private void sendAudio(WebSocket socket) throws InterruptedException {
            // finished is checked only after take() returns, so after "audio.stop" the loop still
            // waits for one more buffer. END_OF_STREAM is matched by identity.
            while (!Thread.currentThread().isInterrupted() && running && !finished) {
                final ByteBuffer byteBuffer = messageQueue.take();
                // Once finished, send the audio end request to terminate the connection.
                if (byteBuffer == AudioBuffers.END_OF_STREAM) {
                    break;
                }
                // Set the pointer to the beginning of the buffer to send it.
                ((Buffer) byteBuffer).rewind();
                // Copies bytes 0 to limit out of the backing array; a buffer with limit 3200 gives
                // a 3200-byte message.
                final byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), 0,
                        byteBuffer.limit());
                socket.send(ByteString.of(ClientMessages.audioMessage(bytes, messageCodec).getPayload()));

                // Return the buffer to be reused.
                BufferPool.getInstance().release(byteBuffer);
            }
            // Sent when the loop exits without an exception; an interrupt during take() throws
            // past it.
            socket.send(ByteString.of(ClientMessages.audioEndMessage(messageCodec).getPayload()));
        }

        private class WebSocketListener extends okhttp3.WebSocketListener {

            /**
             * Kept so closeSocket() can close once; setting it to null makes later calls do
             * nothing.
             */
            private WebSocket webSocket = null;

            @Override
            public void onOpen(WebSocket socket, Response response) {
                webSocket = socket;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendStartRequest(socket);
                            sendAudio(socket);
                        } catch (InterruptedException e) {
                            if (socket != null) {
                                closeSocket();
                            }
                        } catch (Exception e) {
                            // Other failures close the socket and go through notifyError(), which
                            // stops the client.
                            closeSocket();
                            notifyError("Unable to send messages", e);
                        }
                    }
                });
                // Its thread ends once the sending ends; onOpen comes once per socket.
                executor.shutdown();
            }

            @Override
            public void onMessage(WebSocket socket, final String message) {
                try {
                    // A JSONException from parsing is printed to standard error and the message is
                    // dropped.
                    final ServerMessage serverMessage = ServerMessage.parse(message);

                    new StringBuilder().append("onMessage() received: ")
                            .append(serverMessage.getContent());

                    switch (serverMessage.getType()) {
                        case "audio.stop": {
                            listener.onStop();
                            // Makes the sending loop end after its next take().
                            finished = true;
                            break;
                        }
                        case "voice.transcript": {
                            listener.onTranscript(serverMessage.getData(SpeechTranscript.class));
                            break;
                        }
                        case "voice.result": {
                            listener.onResult(serverMessage.getData(SpeechResult.class), "");
                            // Closes with code 1000 once the final result is delivered.
                            closeSocket();
                            break;
                        }
                        case "error": {
                            final String errorMessage =
                                    serverMessage.getData(SpeechError.class)
                                            .getMessage();
                            // Reported to the listener directly, without stopping the client.
                            listener.onError(errorMessage, new ConnectException(errorMessage));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    System.err.println("Unable to receive message: " + e.getMessage());
                }
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with a close of our own.
                closeSocket();
            }

            @Override
            public void onMessage(WebSocket socket, ByteString message) {
                final BinaryMessage binaryMessage = BinaryMessage.parse(message.toByteArray());

                new StringBuilder().append("onMessage() received: ")
                        .append(binaryMessage);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable throwable, Response response) {
                // Goes through notifyError(), so failures after stop() are dropped.
                notifyError("WebSocket Error", throwable);
            }

            private void closeSocket() {
                if (webSocket != null) {
                    webSocket.close(1000, "");
                    webSocket = null;
                }
            }

        }

    }

    @Override
    public void start() {
        synchronized (lock) {
            // Cleared again here so a restarted client sends audio even if an earlier run saw
            // "audio.stop".
            running = true;
            finished = false;
            senderThread = new SenderThread();
            senderThread.start();
        }
    }

    /**
     * Stops a running connection to the server.
     */
    @Override
    public void stop() {
        // running is cleared first so the sending loop and the callbacks see the stop, then any
        // pending timeout is removed.
        running = false;
        timeoutHandler.removeCallbacksAndMessages(null);
        synchronized (lock) {
            if (senderThread != null) {
                // Interrupts the sending loop, blocked in take(), which then closes the socket.
                senderThread.executor.shutdownNow();
                senderThread = null;
            }
        }
    }

}
