package app.request;

import java.net.URI;

import app.speech.SpeechConfig;

/**
 * A request to the speech server.
 */
public class SpeechRequest {

    /**
     * Where and how the websocket client reaches the speech server.
     */
    public static class Settings {

        /**
         * Public fields with no defaults: unset ones stay null, 0 or false.
         */
        public URI endpoint;
        public SpeechConfig config;
        public int timeout;
        public boolean secure;

    }

}
