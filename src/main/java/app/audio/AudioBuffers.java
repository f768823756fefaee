package app.audio;

import java.nio.ByteBuffer;

public final class AudioBuffers {

    /**
     * Queued after the last audio buffer; compared by reference.
     */
    public static final ByteBuffer END_OF_STREAM = ByteBuffer.allocate(0);

    private AudioBuffers() {
    }

}
