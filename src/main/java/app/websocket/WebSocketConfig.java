/*
 * Holds the endpoint URI, speech config, timeout and secure flag taken from a
 * SpeechRequest.Settings by fromRequest(); the getters return them unchanged.
 */
package app.websocket;

import android.net.Uri;

import app.request.SpeechRequest;

/**
 * Settings used to create a websocket client.
 */
public class WebSocketConfig {

    private Uri uri;
    private app.speech.SpeechConfig config;
    private int timeout;
    private boolean secure;

    public static WebSocketConfig fromRequest(SpeechRequest.Settings request) {
        final WebSocketConfig webSocketConfig = new WebSocketConfig();
        // The endpoint is turned into a string and parsed into an Android Uri, whose scheme the
        // factory checks.
        webSocketConfig.uri = Uri.parse(request.endpoint.toString());
        webSocketConfig.config = request.config;
        webSocketConfig.timeout = request.timeout;
        webSocketConfig.secure = request.secure;
        return webSocketConfig;
    }

    public Uri getUri() {
        return uri;
    }

    public int getTimeout() {
        return timeout;
    }

    public app.speech.SpeechConfig getConfig() {
        return config;
    }

    public boolean isSecure() {
        return secure;
    }

}
