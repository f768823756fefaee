package filter;

import java.util.Arrays;

/**
 * Accepts the listed mime types. A bitrate of 0 or less allows any bitrate; strict forbids falling
 * back to media outside the filter.
 */
public class MimeFilter implements MediaFilter {
    private final String[] types;
    private final int bitrate;
    public final boolean strict;

    public MimeFilter(String[] types) {
        // Bitrate 0 allows any bitrate, and the filter is not strict.
        this(types, 0, false);
    }

    public MimeFilter(String[] types, int bitrate, boolean strict) {
        this.types = types;
        this.bitrate = bitrate;
        this.strict = strict;
    }

    @Override
    public boolean accepts(String value) {
        // An exact, case-sensitive match. A null value matches only if types contains null.
        return Arrays.asList(types).contains(value);
    }

    public boolean allowsAnyBitrate() {
        return bitrate <= 0;
    }

    public int getBitrate() {
        return bitrate;
    }
}
