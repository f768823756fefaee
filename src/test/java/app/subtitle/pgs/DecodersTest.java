/*
 * Builds a minimal PGS subtitle sample and an emsg box by hand. It checks that PgsDecoder turns
 * the sample into one positioned bitmap Cue and that EventMessageDecoder turns the box into an
 * EventMessage. segment() writes each PGS segment as a type byte, a two-byte length and a body.
 * Native graphics mode gives the decoded Bitmap real pixels, so getPixel can be checked.
 */
package app.subtitle.pgs;

import static org.junit.Assert.*;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.text.Cue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import emsg.EventMessageDecoder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodersTest {

    /**
     * The length is written high byte first, with the high byte fixed at 0, so a body must stay
     * under 256 bytes. write(int) keeps only the low 8 bits of each value.
     */
    private static void segment(ByteArrayOutputStream out, int type, int... body) {
        out.write(type);
        out.write(0);
        out.write(body.length);
        for (int b : body) out.write(b);
    }

    @Test
    public void pgsSampleGivesOneBitmapCueAtItsPlace() throws Exception {
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        // presentation: 1920x1080 video, 11 skipped bytes, window at (480, 540)
        segment(sample, 22, 0x07, 0x80, 0x04, 0x38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0xE0, 0x02, 0x1C);
        // palette: index 1 is opaque mid grey (Y 128, Cr 128, Cb 128)
        segment(sample, 20, 0, 0, 1, 128, 128, 128, 255);
        // object: base segment, 4x2, two lines of "4 pixels of index 1" then end of line
        segment(sample, 21, 0, 0, 0, 0x80, 0, 0, 14, 0, 4, 0, 2,
                0, 0x84, 1, 0, 0, 0, 0x84, 1, 0, 0);
        // Type 128 with an empty body ends the display set.
        segment(sample, 128);
        byte[] data = sample.toByteArray();

        // Decodes with reset false and takes the cues shown at time 0.
        List<Cue> cues = new PgsDecoder().decode(data, data.length, false).getCues(0);
        assertEquals(1, cues.size());
        Cue cue = cues.get(0);
        // All values are fractions of the 1920x1080 video. Position is 480/1920 = 0.25 and line is
        // 540/1080 = 0.5. Size is the 4-pixel width over 1920, and height is 2 over 1080.
        assertEquals(0.25f, cue.position, 1e-6f);
        assertEquals(0.5f, cue.line, 1e-6f);
        assertEquals(4f / 1920, cue.size, 1e-6f);
        assertEquals(2f / 1080, cue.bitmapHeight, 1e-6f);
        assertEquals(2, cue.bitmap.getHeight());
        // Y, Cr and Cb all at 128 give RGB 128,128,128 at full alpha, which is 0xFF808080. (3,1)
        // is the last pixel of the second line, so both runs filled 4 pixels.
        assertEquals(0xFF808080, cue.bitmap.getPixel(3, 1));
    }

    @Test
    public void emsgBoxGivesItsEventMessage() {
        // 31 bytes in all: "urn:test\0" takes 9, "v1\0" takes 3, four ints take 16 and the message
        // data takes 3.
        ByteBuffer box = ByteBuffer.allocate(31);
        box.put("urn:test\0v1\0".getBytes(StandardCharsets.US_ASCII));
        // The ints are timescale 90000, presentation delta 45000, duration 180000 and id 7. So the
        // duration is 180000/90000 = 2 s = 2000 ms, and the time is 45000/90000 = 0.5 s = 500000
        // µs.
        box.putInt(90000).putInt(45000).putInt(180000).putInt(7).put(new byte[] {1, 2, 3});
        MetadataInputBuffer input = new MetadataInputBuffer();
        input.data = box;
        Metadata metadata = new EventMessageDecoder().decode(input);

        EventMessage message = (EventMessage) metadata.get(0);
        assertEquals("urn:test", message.schemeIdUri);
        assertEquals("v1", message.value);
        assertEquals(2000, message.durationMs);
        assertEquals(7, message.id);
        assertArrayEquals(new byte[] {1, 2, 3}, message.messageData);
        assertEquals(500000, metadata.presentationTimeUs);
    }
}
