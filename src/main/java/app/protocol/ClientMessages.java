/*
 * Builds the client's outgoing messages. Text messages wrap any Gson-serializable data under a
 * type. Binary frames take their flags byte from Options, so a connection's secure setting marks
 * every audio and end frame it sends.
 */
package app.protocol;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages from the client: JSON text messages {"type": ..., "data": {...}} and binary audio
 * frames (see {@link BinaryMessage}).
 */
public final class ClientMessages {

    /**
     * One shared Gson; its toJson holds no per-call state.
     */
    private static final Gson GSON = new Gson();

    private ClientMessages() {
    }

    /**
     * Data goes through Gson, then is parsed again so it nests as a JSON object, not as a string.
     * Data that serializes to anything but an object, null included, makes the JSONObject
     * constructor throw JSONException.
     */
    public static TextMessage textMessage(String type, Object data) throws JSONException {
        return new TextMessage(new JSONObject()
                .put("type", type)
                .put("data", new JSONObject(GSON.toJson(data)))
                .toString());
    }

    public static BinaryMessage audioMessage(byte[] audio, Options options) {
        return new BinaryMessage(BinaryMessage.AUDIO, options.flags(), audio);
    }

    /**
     * Carries no audio, so its payload is just the two header bytes.
     */
    public static BinaryMessage audioEndMessage(Options options) {
        return new BinaryMessage(BinaryMessage.AUDIO_END, options.flags(), new byte[0]);
    }

    public static final class TextMessage {

        private final String payload;

        TextMessage(String payload) {
            this.payload = payload;
        }

        public String getPayload() {
            return payload;
        }

    }

    /**
     * What each binary frame says about the connection: its flags byte.
     */
    public static final class Options {

        private final boolean secure;

        private Options(boolean secure) {
            this.secure = secure;
        }

        public static Options create(boolean secure) {
            return new Options(secure);
        }

        /**
         * Secure gives 1 (FLAG_SECURE), otherwise 0.
         */
        byte flags() {
            return secure ? BinaryMessage.FLAG_SECURE : 0;
        }

    }

}
