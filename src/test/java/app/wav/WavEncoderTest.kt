/*
 * Checks that a header built by WavHeaderFactory for 16 kHz, with its sizes filled in by the
 * caller, encodes as a 44-byte little-endian RIFF/WAVE header.
 */
package app.wav

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavEncoderTest {

    @Test
    fun headerOfFactoryIsFortyFourLittleEndianBytes() {
        val header = WavHeaderFactory.create(16000)
        header.dataSize = 3200
        // The 44 header bytes minus the 8 for "RIFF" and this size field, plus the 3200 data
        // bytes, give 3236.
        header.chunkSize = 36 + 3200
        val bytes = WavEncoder.encode(header)

        assertEquals(44, bytes.size)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        assertEquals("RIFF", tag(0))
        assertEquals(3236, bb.getInt(4))
        assertEquals("WAVE", tag(8))
        assertEquals("fmt ", tag(12))
        assertEquals(16, bb.getInt(16))
        assertEquals(1, bb.getShort(20).toInt())
        assertEquals(1, bb.getShort(22).toInt())
        assertEquals(16000, bb.getInt(24))
        // 16000 Hz × 1 channel × 2 bytes makes 32000 bytes per second, with a block align of 2.
        assertEquals(32000, bb.getInt(28))
        assertEquals(2, bb.getShort(32).toInt())
        assertEquals(16, bb.getShort(34).toInt())
        assertEquals("data", tag(36))
        // 3200 is 0x0C80, written little-endian as 0x80, 0x0C, 0, 0.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x0c, 0, 0), bytes.copyOfRange(40, 44))
    }
}
