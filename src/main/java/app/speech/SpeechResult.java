package app.speech;

/**
 * The server's result once the audio has ended (data of a {@code voice.result} message).
 */
public class SpeechResult {

    /**
     * Filled by Gson from the message data; null when the key is absent.
     */
    private String text;

    public String getText() {
        return text;
    }

}
