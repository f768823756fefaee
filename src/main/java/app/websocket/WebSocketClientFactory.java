/*
 * Returns a WebSocketClientImpl for an endpoint whose scheme is ws or wss, and throws
 * UnsupportedOperationException naming the scheme for anything else.
 */
package app.websocket;

public class WebSocketClientFactory {

    public static WebSocketClient create(WebSocketConfig config) {
        if (config.getUri().getScheme().equals("wss")
                || config.getUri().getScheme().equals("ws")) {
            return new WebSocketClientImpl(config);
        } else {
            throw new UnsupportedOperationException(
                    "Unsupported endpoint scheme " + config.getUri().getScheme());
        }
    }

}
