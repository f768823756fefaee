package app.websocket;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

import app.speech.SpeechResult;
import app.speech.SpeechTranscript;

/**
 * A generic websocket client.
 */
public interface WebSocketClient {

    /**
     * This can be used to pipe the input into this client's audio stream.
     */
    BlockingQueue<ByteBuffer> getMessageQueue();

    /**
     * In WebSocketClientImpl, callbacks arrive on the timeout thread or the socket's own threads,
     * not on the caller's thread.
     */
    void setListener(Listener listener);

    /**
     * True from start() until stop(); in WebSocketClientImpl errors and timeouts reported to the
     * listener also call stop().
     */
    boolean isRunning();

    /**
     * Starts the client.
     * There is no return value for this method. Listen to the {@link Listener} for
     * notification of state.
     */
    void start();

    /**
     * Stops the client regardless of which state it is in.
     */
    void stop();

    /**
     * Listener interface for state.
     */
    interface Listener {

        /**
         * When an error has occurred.
         *
         * @param reason Reason for the error.
         * @param error  Throwable that caused the error.
         */
        void onError(String reason, Throwable error);

        /**
         * When the connection timed out.
         */
        void onTimeout();

        /**
         * When a full result is received.
         *
         * @param response Result that is received.
         * @param text     Text that goes with this result.
         */
        void onResult(SpeechResult response, String text);

        /**
         * When a transcript is received.
         *
         * @param response Transcript sent by the server.
         */
        void onTranscript(SpeechTranscript response);

        /**
         * When the server reports that audio has stopped.
         */
        void onStop();

    }

}
