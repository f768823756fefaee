/*
 * Builds and reads the two-byte-header binary frames that carry streamed audio. parse splits a
 * received array, and getPayload joins the parts back, so the two round-trip.
 */
package app.protocol;

import java.util.Arrays;

/**
 * A binary frame: one byte of kind ({@link #AUDIO} or {@link #AUDIO_END}), one byte of flags,
 * then the audio bytes.
 */
public final class BinaryMessage {

    public static final byte AUDIO = 1;
    public static final byte AUDIO_END = 2;
    public static final byte FLAG_SECURE = 1;

    private final byte kind;
    private final byte flags;
    private final byte[] audio;

    /**
     * Package-private: outside code gets frames from parse or ClientMessages.
     */
    BinaryMessage(byte kind, byte flags, byte[] audio) {
        this.kind = kind;
        this.flags = flags;
        this.audio = audio;
    }

    /**
     * Needs at least two bytes, or indexing throws. For example [2, 1] gives an AUDIO_END frame
     * with secure flags and empty audio.
     */
    public static BinaryMessage parse(byte[] bytes) {
        return new BinaryMessage(bytes[0], bytes[1], Arrays.copyOfRange(bytes, 2, bytes.length));
    }

    public byte getKind() {
        return kind;
    }

    public byte[] getAudio() {
        return audio;
    }

    /**
     * Example: kind AUDIO, flags 1, audio {7, 8, 9} gives {1, 1, 7, 8, 9}, five bytes.
     */
    public byte[] getPayload() {
        final byte[] payload = new byte[audio.length + 2];
        payload[0] = kind;
        payload[1] = flags;
        System.arraycopy(audio, 0, payload, 2, audio.length);
        return payload;
    }

    @Override
    public String toString() {
        // Prints the audio's length, not its bytes.
        return "BinaryMessage{kind=" + kind + ", flags=" + flags + ", audio=" + audio.length + "}";
    }

}
