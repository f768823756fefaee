/*
 * Serializes a WavHeader into the fixed 44-byte RIFF/WAVE header. Each four-character tag is
 * written as ASCII, and each numeric field is written low byte first by the two private helpers.
 * Fields go out in the order encode calls the getters, so the header must be fully populated
 * beforehand; nothing is computed or checked here.
 */
package app.wav;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavEncoder {

    public static class WavException extends Exception {

        public WavException(final Throwable throwable) {

        }

    }

    public static byte[] encode(final WavHeader wavHeader) throws WavException {
        try {
            // 44 bytes is 12 for the RIFF tag, size and format tag, 24 for the fmt chunk and 8 for
            // the data tag and size; one more put would throw BufferOverflowException, which is
            // not caught.
            final ByteBuffer bb = ByteBuffer.wrap(new byte[44]);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put("RIFF".getBytes("US-ASCII"));

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(intToBytes(wavHeader.getChunkSize()));

            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put("WAVE".getBytes("US-ASCII"));
            bb.put("fmt ".getBytes("US-ASCII"));

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(intToBytes(wavHeader.getSubchunk1Size()));

            bb.put(shortToBytes(wavHeader.getAudioFormat()));
            bb.put(shortToBytes(wavHeader.getNumChannels()));

            bb.put(intToBytes(wavHeader.getSampleRate()));
            bb.put(intToBytes(wavHeader.getByteRate()));

            bb.put(shortToBytes(wavHeader.getBlockAlign()));
            bb.put(shortToBytes(wavHeader.getBitsPerSample()));

            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put("data".getBytes("US-ASCII"));

            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(intToBytes(wavHeader.getDataSize()));

            return bb.array();
        } catch (final IOException ex) {
            throw new WavException(ex);
        }
    }

    /**
     * Keeps all 32 bits, lowest byte first, so 0x0000AC44 is written as 44 AC 00 00.
     */
    private static byte[] intToBytes(final int value) {
        return new byte[]{
                (byte) (0x000000FF & value),
                (byte) ((0x0000FF00 & value) >> 8),
                (byte) ((0x00FF0000 & value) >> 16),
                (byte) ((0xFF000000 & value) >> 24)
        };
    }

    /**
     * Only the low 16 bits of value are kept, so a field above 65535 is truncated without error.
     */
    private static byte[] shortToBytes(final int value) {
        return new byte[]{
                (byte) (0x000000FF & value),
                (byte) ((0x0000FF00 & value) >> 8)
        };
    }

}
