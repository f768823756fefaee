/*
 * Decodes PGS subtitle samples into bitmap cues. decode() inflates the sample if needed, then
 * walks it as a chain of segments, each with a 1-byte type and a 2-byte length. parseSegment()
 * feeds palette, object and presentation segments into one shared SegmentState. Each end segment
 * turns that state into a cue with buildBitmap() and then clears it. The state is also reset at
 * the start of every sample, so a display set has to lie within one sample. All cues found in a
 * sample are returned together in one StaticSubtitle.
 */
package app.subtitle.pgs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

/**
 * A {@link SimpleSubtitleDecoder} for PGS subtitles.
 */
public final class PgsDecoder extends SimpleSubtitleDecoder {

    /**
     * Type codes read from the first byte of each segment header; any other type is passed over by
     * its length.
     */
    private static final int SEGMENT_TYPE_PALETTE = 20;
    private static final int SEGMENT_TYPE_BITMAP = 21;
    private static final int SEGMENT_TYPE_PRESENTATION_SEGMENT = 22;
    private static final int SEGMENT_TYPE_END = 128;

    private final ParsableByteArray inputBuffer;
    private final ParsableByteArray decodedBuffer;
    private final SegmentState segmentState;

    /**
     * Created on the first compressed sample and reused for later ones.
     */
    private Inflater inflater;

    public PgsDecoder() {
        super("PgsDecoder");
        inputBuffer = new ParsableByteArray();
        decodedBuffer = new ParsableByteArray();
        segmentState = new SegmentState();
    }

    private static Cue parseSegment(ParsableByteArray buffer, SegmentState segmentState) {
        int limit = buffer.limit();
        int segmentType = buffer.readUnsignedByte();
        int segmentDataLength = buffer.readUnsignedShort();

        // The header takes 3 bytes, so a type 20 segment of length 7 starting at position 0 ends
        // at 10. If the declared length runs past the data, the buffer moves to its end, which
        // ends the loop in decode().
        int nextSegmentStartPosition = buffer.getPosition() + segmentDataLength;
        if (nextSegmentStartPosition > limit) {
            buffer.setPosition(limit);
            return null;
        }
        Cue subtitle = null;
        switch (segmentType) {
            case SEGMENT_TYPE_PALETTE:
                segmentState.parsePalette(buffer, segmentDataLength);
                break;
            case SEGMENT_TYPE_BITMAP:
                segmentState.parseObjectDefinition(buffer, segmentDataLength);
                break;
            case SEGMENT_TYPE_PRESENTATION_SEGMENT:
                segmentState.parsePresentationComposition(buffer, segmentDataLength);
                break;
            case SEGMENT_TYPE_END:
                subtitle = segmentState.buildBitmap();
                segmentState.reset();
                break;
            default:
                break;
        }

        // Jumping to the computed start, however much the sub-parser read, keeps the walk aligned
        // when a segment is skipped, rejected early or only partly read.
        buffer.setPosition(nextSegmentStartPosition);
        return subtitle;
    }

    @Override
    protected Subtitle decode(byte[] data, int size, boolean reset) throws SubtitleDecoderException {
        inputBuffer.reset(data, size);
        inflateIfCompressed(inputBuffer);
        // Cleared per sample so nothing left from an earlier sample can complete a bitmap here.
        segmentState.reset();
        List<Cue> cues = new ArrayList<>();
        // Three bytes is one segment header; fewer trailing bytes are ignored.
        while (inputBuffer.bytesLeft() >= 3) {
            Cue subtitle = parseSegment(inputBuffer, segmentState);
            if (subtitle != null) {
                cues.add(subtitle);
            }
        }
        return new StaticSubtitle(Collections.unmodifiableList(cues));
    }

    private void inflateIfCompressed(ParsableByteArray buffer) {
        // Only samples whose first byte is 0x78 are inflated; if Util.inflate reports failure the
        // buffer keeps the raw bytes.
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 0x78) {
            if (inflater == null) {
                inflater = new Inflater();
            }
            if (Util.inflate(buffer, decodedBuffer, inflater)) {
                buffer.reset(decodedBuffer.getData(), decodedBuffer.limit());
            }
        }
    }

    // Static classes.

    private static final class SegmentState {

        /**
         * Gathers run-length data across object segments; its limit is the expected total and its
         * position is how much has arrived.
         */
        private final ParsableByteArray objectBuffer;
        /**
         * 256 ARGB colors addressed by the one-byte palette index.
         */
        private final int[] palette;

        private int videoWidth;
        private int videoHeight;
        private int windowX;
        private int windowY;
        private boolean paletteUpdated;
        private int objectWidth;
        private int objectHeight;

        public SegmentState() {
            objectBuffer = new ParsableByteArray();
            palette = new int[256];
        }

        private void parseObjectDefinition(ParsableByteArray buffer, int segmentLength) {
            if (segmentLength < 4) {
                return;
            }
            buffer.skipBytes(3);
            // After three skipped bytes, bit 0x80 of this byte marks the first fragment of an
            // object.
            boolean isBaseSegment = (buffer.readUnsignedByte() & 0x80) != 0;

            int bytesRead;
            if (isBaseSegment) {
                if (segmentLength < 11) {
                    return;
                }
                // The 24-bit length also counts the 4 bytes of width and height, hence a buffer of
                // rleDataLength - 4. The 11 is the 4 bytes already read plus 3 for the length and
                // 4 for the dimensions.
                int rleDataLength = buffer.readUnsignedInt24();
                if (rleDataLength < 4) {
                    return;
                }
                objectWidth = buffer.readUnsignedShort();
                objectHeight = buffer.readUnsignedShort();
                objectBuffer.reset(rleDataLength - 4);
                bytesRead = 11;
            } else {
                // A later fragment has only the 4 leading bytes before its data and appends to the
                // buffer set up by the first fragment.
                bytesRead = 4;
            }

            int remainingSegmentLength = segmentLength - bytesRead;
            int dataPosition = objectBuffer.getPosition();
            int bytesAvailable = objectBuffer.limit();
            if (dataPosition < bytesAvailable && remainingSegmentLength > 0) {
                // Copies are clipped to the free space. Example: rleDataLength 204 gives 200
                // bytes; a first segment of length 100 brings 89, a next one of length 115 brings
                // 111, and position then equals limit, as buildBitmap() requires.
                int bytesToRead = Math.min(remainingSegmentLength, bytesAvailable - dataPosition);
                buffer.readBytes(objectBuffer.getData(), dataPosition, bytesToRead);
                objectBuffer.setPosition(dataPosition + bytesToRead);
            }
        }

        private void parsePresentationComposition(ParsableByteArray buffer, int segmentLength) {
            // 19 bytes: two 2-byte video dimensions, 11 skipped bytes and two 2-byte window
            // coordinates.
            if (segmentLength < 19) {
                return;
            }
            videoWidth = buffer.readUnsignedShort();
            videoHeight = buffer.readUnsignedShort();
            // Skip the fields before the window position.
            buffer.skipBytes(11);
            windowX = buffer.readUnsignedShort();
            windowY = buffer.readUnsignedShort();
        }

        private void parsePalette(ParsableByteArray buffer, int segmentLength) {
            // A valid length is 2 header bytes plus whole 5-byte entries; for 17, entryCount is 17
            // / 5 = 3.
            if (segmentLength % 5 != 2) {
                return;
            }
            buffer.skipBytes(2);

            // Clearing first makes every index this segment does not list fully transparent black.
            Arrays.fill(palette, 0);
            int entryCount = segmentLength / 5;

            for (int i = 0; i < entryCount; i++) {
                int index = buffer.readUnsignedByte();
                int y = buffer.readUnsignedByte();
                int cr = buffer.readUnsignedByte();
                int cb = buffer.readUnsignedByte();
                int a = buffer.readUnsignedByte();

                // YCbCr to RGB. For y 128, cr 200, cb 128, red is 128 + 1.402 * 72 = 228.9, cut to
                // 228, and green is 128 - 51.4, cut to 76.
                double rDouble = y + (1.402 * (cr - 128));
                int g = (int) (y - (0.34414 * (cb - 128)) - (0.71414 * (cr - 128)));
                int b = (int) (y + (1.772 * (cb - 128)));

                // Each channel is clamped to 0..255 and packed as alpha, red, green, blue from the
                // high byte down, the ARGB_8888 layout.
                palette[index] = Util.constrainValue((int) rDouble, 0, 255) << 16
                        | Util.constrainValue(g, 0, 255) << 8
                        | Util.constrainValue(b, 0, 255) << 0
                        | a << 24;
            }

            paletteUpdated = true;
        }

        public Cue buildBitmap() {
            // No cue unless a presentation segment gave a nonzero video size, an object gave its
            // size and all its run-length bytes arrived, and a palette was read.
            if (videoWidth == 0 || videoHeight == 0 || objectWidth == 0 || objectHeight == 0
                    || objectBuffer.limit() == 0
                    || objectBuffer.getPosition() != objectBuffer.limit()
                    || !paletteUpdated) {
                return null;
            }

            // Each dimension can be up to 65535, so the product is taken as a long to catch sizes
            // too large for an int array.
            long pixelCount = (long) objectWidth * objectHeight;
            if (pixelCount > Integer.MAX_VALUE) {
                return null;
            }

            objectBuffer.setPosition(0);

            int[] colors = new int[(int) pixelCount];
            int colorsIndex = 0;
            // Run-length decoding of palette indices.
            while (colorsIndex < colors.length) {
                int colorIndex = objectBuffer.readUnsignedByte();
                if (colorIndex != 0) {
                    colors[colorsIndex++] = palette[colorIndex];
                } else {
                    // After a zero byte, a zero switch byte adds no pixels. Otherwise bit 0x40
                    // selects a 14-bit length that uses the next byte, and bit 0x80 means a color
                    // index follows, else the run is color 0. Example: 00 C1 05 07 gives (1 << 8)
                    // | 5 = 261 pixels of palette[7].
                    int switchBits = objectBuffer.readUnsignedByte();
                    if (switchBits != 0) {
                        int runLength = (switchBits & 0x40) == 0 ? (switchBits & 0x3F)
                                : (((switchBits & 0x3F) << 8) | objectBuffer.readUnsignedByte());
                        int color = (switchBits & 0x80) == 0 ? 0 : palette[objectBuffer.readUnsignedByte()];
                        // The fill is clipped to the array end; colorsIndex may go past it, which
                        // still ends the loop.
                        Arrays.fill(colors, colorsIndex,
                                Math.min(colorsIndex + runLength, colors.length), color);
                        colorsIndex += runLength;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(colors, objectWidth, objectHeight,
                    Bitmap.Config.ARGB_8888);
            // Position, line, width and height are fractions of the video size; a window x of 960
            // in a 1920-wide video gives position 0.5.
            return new Cue.Builder()
                    .setBitmap(bitmap)
                    .setPosition((float) windowX / videoWidth)
                    .setPositionAnchor(Cue.ANCHOR_TYPE_START)
                    .setLine((float) windowY / videoHeight, Cue.LINE_TYPE_FRACTION)
                    .setLineAnchor(Cue.ANCHOR_TYPE_START)
                    .setSize((float) objectWidth / videoWidth)
                    .setBitmapHeight((float) objectHeight / videoHeight)
                    .build();
        }

        public void reset() {
            videoWidth = 0;
            videoHeight = 0;
            windowX = 0;
            windowY = 0;
            objectWidth = 0;
            objectHeight = 0;
            // Leaves limit 0, so no bitmap is built until a new first fragment sizes the buffer
            // again.
            objectBuffer.reset(0);
            paletteUpdated = false;
        }

    }

}
