package app.speech;

/**
 * An error reported by the server (data of an {@code error} message).
 */
public class SpeechError {

    /**
     * Filled by Gson from the message data; null when the key is absent.
     */
    private String message;

    public String getMessage() {
        return message;
    }

}
