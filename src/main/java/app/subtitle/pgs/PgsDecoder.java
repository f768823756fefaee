package app.subtitle.pgs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.Inflater;

import k2.d_2;
import k2.f_2;

import v2.c0_2;
import v2.r_2;

/**
 * A {@link k2.b_2} for PGS subtitles.
 */
public final class PgsDecoder extends k2.b_2 {

    private static final int SEGMENT_TYPE_PALETTE = 20;
    private static final int SEGMENT_TYPE_BITMAP = 21;
    private static final int SEGMENT_TYPE_PRESENTATION_SEGMENT = 22;
    private static final int SEGMENT_TYPE_END = 128;

    private final r_2 inputBuffer;
    private final r_2 decodedBuffer;
    private final SegmentState segmentState;

    private Inflater inflater;

    public PgsDecoder() {
        super("PgsDecoder");
        inputBuffer = new r_2();
        decodedBuffer = new r_2();
        segmentState = new SegmentState();
    }

    private static k2.a_2 parseSegment(r_2 buffer, SegmentState segmentState) {
        int limit = buffer.d();
        int segmentType = buffer.y();
        int segmentDataLength = buffer.E();

        int nextSegmentStartPosition = buffer.c() + segmentDataLength;
        // A segment whose declared length would run past limit is dropped, and parsing stops at
        // limit with no cue.
        if (nextSegmentStartPosition > limit) {
            buffer.K(limit);
            return null;
        }
        k2.a_2 subtitle = null;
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

        // Always resume at the declared end, so unknown types and handlers that return early or
        // read less still leave the next header aligned.
        buffer.K(nextSegmentStartPosition);
        return subtitle;
    }

    @Override
    protected d_2 y(byte[] data, int size, boolean reset) throws f_2 {
        inputBuffer.I(data, size);
        inflateIfCompressed(inputBuffer);
        // State from the previous sample must not leak into this one, so each sample starts with
        // cleared sizes, palette and object data.
        segmentState.reset();
        List<k2.a_2> cues = new ArrayList<>();
        while (inputBuffer.a() >= 3) {
            k2.a_2 subtitle = parseSegment(inputBuffer, segmentState);
            if (subtitle != null) {
                cues.add(subtitle);
            }
        }
        return new StaticSubtitle(Collections.unmodifiableList(cues));
    }

    private void inflateIfCompressed(r_2 buffer) {
        // 0x78 is the first byte of a zlib stream header, the form Inflater reads. One Inflater is
        // created lazily and reused.
        if (buffer.a() > 0 && buffer.f() == 0x78) {
            if (inflater == null) {
                inflater = new Inflater();
            }
            // On a false result the bytes are left as they were and parsed uncompressed.
            if (c0_2.E(buffer, decodedBuffer, inflater)) {
                buffer.I(decodedBuffer.a, decodedBuffer.d());
            }
        }
    }

    // Static classes.

    private static final class SegmentState {

        private final r_2 objectBuffer;
        private final int[] palette;

        private int videoWidth;
        private int videoHeight;
        private int windowX;
        private int windowY;
        private boolean paletteUpdated;
        private int objectWidth;
        private int objectHeight;

        public SegmentState() {
            objectBuffer = new r_2();
            // One ARGB entry per palette index; entries never set stay 0, fully transparent.
            palette = new int[256];
        }

        private void parseObjectDefinition(r_2 buffer, int segmentLength) {
            if (segmentLength < 4) {
                return;
            }
            buffer.L(3);
            boolean isBaseSegment = (buffer.y() & 0x80) != 0;

            int bytesRead;
            if (isBaseSegment) {
                if (segmentLength < 11) {
                    return;
                }
                // rleDataLength counts the width and height fields, so the run data is 4 bytes
                // shorter: 1004 gives a 1000-byte object buffer.
                int rleDataLength = buffer.B();
                if (rleDataLength < 4) {
                    return;
                }
                objectWidth = buffer.E();
                objectHeight = buffer.E();
                objectBuffer.H(rleDataLength - 4);
                bytesRead = 11;
            } else {
                bytesRead = 4;
            }

            // Base and continuation segments both append at the object buffer's position; data
            // past its size is dropped.
            int remainingSegmentLength = segmentLength - bytesRead;
            int dataPosition = objectBuffer.c();
            int bytesAvailable = objectBuffer.d();
            if (dataPosition < bytesAvailable && remainingSegmentLength > 0) {
                int bytesToRead = Math.min(remainingSegmentLength, bytesAvailable - dataPosition);
                buffer.h(objectBuffer.a, dataPosition, bytesToRead);
                objectBuffer.K(dataPosition + bytesToRead);
            }
        }

        private void parsePresentationComposition(r_2 buffer, int segmentLength) {
            // 19 bytes cover every field read here; shorter segments change nothing.
            if (segmentLength < 19) {
                return;
            }
            videoWidth = buffer.E();
            videoHeight = buffer.E();
            // Skip the fields before the window position.
            buffer.L(11);
            windowX = buffer.E();
            windowY = buffer.E();
        }

        private void parsePalette(r_2 buffer, int segmentLength) {
            // Two header bytes plus five per entry, so length % 5 == 2; e.g. 17 bytes gives 17 / 5
            // = 3 entries. Entries absent from the segment become transparent.
            if (segmentLength % 5 != 2) {
                return;
            }
            buffer.L(2);

            Arrays.fill(palette, 0);
            int entryCount = segmentLength / 5;

            for (int i = 0; i < entryCount; i++) {
                int index = buffer.y();
                int y = buffer.y();
                int cr = buffer.y();
                int cb = buffer.y();
                int a = buffer.y();

                // YCbCr to RGB with the BT.601 coefficients; alpha goes in the top byte to match
                // ARGB_8888.
                double rDouble = y + (1.402 * (cr - 128));
                int g = (int) (y - (0.34414 * (cb - 128)) - (0.71414 * (cr - 128)));
                int b = (int) (y + (1.772 * (cb - 128)));

                palette[index] = c0_2.l((int) rDouble, 0, 255) << 16
                        | c0_2.l(g, 0, 255) << 8
                        | c0_2.l(b, 0, 255) << 0
                        | a << 24;
            }

            paletteUpdated = true;
        }

        public k2.a_2 buildBitmap() {
            // Sizes must be known, a palette received, and the object data complete, its position
            // at its full length.
            if (videoWidth == 0 || videoHeight == 0 || objectWidth == 0 || objectHeight == 0
                    || objectBuffer.d() == 0
                    || objectBuffer.c() != objectBuffer.d()
                    || !paletteUpdated) {
                return null;
            }

            // Computed in long because the product can exceed int range.
            long pixelCount = (long) objectWidth * objectHeight;
            if (pixelCount > Integer.MAX_VALUE) {
                return null;
            }

            objectBuffer.K(0);

            int[] colors = new int[(int) pixelCount];
            int colorsIndex = 0;
            // Run-length decoding of palette indices.
            while (colorsIndex < colors.length) {
                int colorIndex = objectBuffer.y();
                if (colorIndex != 0) {
                    colors[colorsIndex++] = palette[colorIndex];
                } else {
                    // After a zero: 0 ends a line with no pixels; bit 0x40 forms a 14-bit length
                    // with the next byte; bit 0x80 takes the color from a further index, otherwise
                    // transparent. E.g. 0xC1, 0x02, 5 gives 258 pixels of palette[5].
                    int switchBits = objectBuffer.y();
                    if (switchBits != 0) {
                        int runLength = (switchBits & 0x40) == 0 ? (switchBits & 0x3F)
                                : (((switchBits & 0x3F) << 8) | objectBuffer.y());
                        int color = (switchBits & 0x80) == 0 ? 0 : palette[objectBuffer.y()];
                        // The fill is cut at the array end; an overlong run just ends the loop.
                        Arrays.fill(colors, colorsIndex,
                                Math.min(colorsIndex + runLength, colors.length), color);
                        colorsIndex += runLength;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(colors, objectWidth, objectHeight,
                    Bitmap.Config.ARGB_8888);
            // Position and size are fractions of the video size, e.g. windowX 480 on a 1920-wide
            // video gives 0.25.
            return new k2.a_2(
                    bitmap,
                    (float) windowX / videoWidth,
                    0,
                    (float) windowY / videoHeight,
                    0,
                    (float) objectWidth / videoWidth,
                    (float) objectHeight / videoHeight);
        }

        public void reset() {
            videoWidth = 0;
            videoHeight = 0;
            windowX = 0;
            windowY = 0;
            objectWidth = 0;
            objectHeight = 0;
            objectBuffer.H(0);
            paletteUpdated = false;
        }

    }

}
