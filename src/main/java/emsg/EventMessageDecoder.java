/*
 * Parses one event message from the input buffer's backing array: two null-terminated strings,
 * then four unsigned 32-bit fields, then a payload that runs to the buffer's limit. Timestamps are
 * rescaled from the message's own timescale, and the result is a Metadata entry stamped with the
 * decoded presentation time.
 */
package emsg;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import com.google.android.exoplayer2.metadata.MetadataDecoder;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

/**
 * A decoder for event message (emsg) metadata.
 */
public final class EventMessageDecoder implements MetadataDecoder {

  @Override
  public Metadata decode(MetadataInputBuffer inputBuffer) {
    ByteBuffer buffer = inputBuffer.data;
    byte[] data = buffer.array();
    int size = buffer.limit();

    ParsableByteArray emsgData = new ParsableByteArray(data, size);

    String schemeIdUri = Assertions.checkNotNull(emsgData.readNullTerminatedString());
    String value = Assertions.checkNotNull(emsgData.readNullTerminatedString());

    long timescale = emsgData.readUnsignedInt();
    // Presentation time goes to microseconds but duration goes to milliseconds; with timescale
    // 90000, raw values 180000 and 45000 become 2000000 us and 500 ms.
    long presentationTimeUs = Util.scaleLargeTimestamp(emsgData.readUnsignedInt(), C.MICROS_PER_SECOND, timescale);
    long durationMs =
        Util.scaleLargeTimestamp(emsgData.readUnsignedInt(), C.MILLIS_PER_SECOND, timescale);

    long id = emsgData.readUnsignedInt();
    byte[] messageData = Arrays.copyOfRange(data, emsgData.getPosition(), size);

    return new Metadata(presentationTimeUs,
            new EventMessage(schemeIdUri, value, durationMs, id, messageData));
  }

}
