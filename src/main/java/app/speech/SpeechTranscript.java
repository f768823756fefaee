package app.speech;

/**
 * The server's transcript while audio flows (data of a {@code voice.transcript} message).
 */
public class SpeechTranscript {

    /**
     * Filled by Gson from the message data; null when the key is absent.
     */
    private String text;

    public String getText() {
        return text;
    }

}
