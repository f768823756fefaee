package app.speech;

/**
 * The audio that the client streams, sent to the server in the request message.
 */
public class SpeechConfig {

    private String language;
    private int sampleRate;

    /**
     * Both values are fixed here; the class has no setters.
     */
    public SpeechConfig(String language, int sampleRate) {
        this.language = language;
        this.sampleRate = sampleRate;
    }

}
