package app.protocol;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON text message from the server: {"type": ..., "data": {...}}; the types are
 * {@code audio.stop}, {@code voice.transcript}, {@code voice.result} and {@code error}.
 */
public final class ServerMessage {

    private static final Gson GSON = new Gson();

    private final JSONObject content;

    private ServerMessage(JSONObject content) {
        this.content = content;
    }

    public static ServerMessage parse(String text) throws JSONException {
        return new ServerMessage(new JSONObject(text));
    }

    public String getType() throws JSONException {
        // Throws JSONException when there is no type key.
        return content.getString("type");
    }

    public String getContent() {
        // The text is serialized again, so spacing can differ from what was received.
        return content.toString();
    }

    public <T> T getData(Class<T> type) throws JSONException {
        // data must be a JSON object. Gson fills fields by name, and absent keys leave their
        // defaults.
        return GSON.fromJson(content.getJSONObject("data").toString(), type);
    }

}
