package filter;

/**
 * Decides whether a media file's value (its mime type) qualifies for selection.
 */
public interface MediaFilter {
    /**
     * Called with a media file's value. True keeps that file as a candidate.
     */
    boolean accepts(String value);
}
