package filter;

/**
 * The wanted companion size; every companion qualifies and the nearest size is chosen.
 */
public class SizeFilter implements MediaFilter {
    public final int width;
    public final int height;

    public SizeFilter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean accepts(String value) {
        // Never rejects a value, so only width and height can steer the choice.
        return true;
    }
}
