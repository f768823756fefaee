/*
 * Picks one media file or companion from a list using a mime filter and a size filter, defaulting
 * to two MP3 mime types and a 640 by 640 target. Each select call builds a fresh inner selector.
 * When the mime filter does not allow any bitrate, media uses exact-bitrate matching; otherwise it
 * takes the last file with the requested id, else the closest bitrate. Companions always take the
 * closest size. When nothing passes the type filter and the mime filter is not strict, the search
 * repeats ignoring type.
 */
package vast;

import com.instreamatic.vast.model.VASTCompanion;
import com.instreamatic.vast.model.VASTFile;
import com.instreamatic.vast.model.VASTMedia;

import java.util.List;

import filter.MediaFilter;
import filter.MimeFilter;
import filter.SizeFilter;

public class VastMediaSelector {
    private static final String TAG = "e";
    public static final MimeFilter DEFAULT_MIME_FILTER = new MimeFilter(new String[]{"audio/mp3", "audio/mpeg"});
    public static final SizeFilter DEFAULT_SIZE = new SizeFilter(640,640);
    private MimeFilter mimeFilter;
    private SizeFilter sizeFilter;

    /**
     * A null filter falls back to the matching default, so both fields are never null after
     * construction.
     */
    public VastMediaSelector(MimeFilter mimeFilter, SizeFilter sizeFilter) {
        this.mimeFilter = mimeFilter != null ? mimeFilter : DEFAULT_MIME_FILTER;
        this.sizeFilter = sizeFilter != null ? sizeFilter : DEFAULT_SIZE;
    }
    public VastMediaSelector() {
        this(null, null);
    }


    public VASTCompanion  selectCompanion(List<VASTCompanion> companions) {
        return new  CompanionSelector(sizeFilter).select(companions);
    }

    public VASTMedia selectMedia(List<VASTMedia> media, String mediaId) {
        return new MediaSelector(mimeFilter, mediaId).select(media);
    }

    private abstract class BaseSelector<T extends VASTFile, F extends MediaFilter> {
        protected final F criteria;
        public BaseSelector(F criteria) {
            this.criteria = criteria;
        }

        /**
         * The loop keeps overwriting, so the last accepted item with a matching preference wins;
         * two accepted items at the target bitrate give the second.
         */
        private T selectPreferred(List<T> items) {
            T selected = null;

            for (T item : items) {
                if (criteria.accepts(item.type)
                        && matchesPreference(item)) {
                    selected = item;
                }
            }

            // Unless the mime filter is strict, ignore the filter when nothing matched it
            if (null == selected && !mimeFilter.strict) {
                for (T item : items) {
                    if (matchesPreference(item)) {
                        selected = item;
                    }
                }
            }

            return selected;
        }
        /**
         * Lowest score wins, and ties keep the earlier item since the test is strict: with target
         * 128, bitrates 96 and 160 both score 32, and 96 is kept.
         */
        protected T selectBest(List<T> items ){
            T selected = null;
            int lastDiffVolume = Integer.MAX_VALUE;

            for (T item : items) {
                if (criteria.accepts(item.type)) {
                    int itemDiffVolume = scoreMedia(item);
                    if (itemDiffVolume < lastDiffVolume) {
                        selected = item;
                        lastDiffVolume = itemDiffVolume;
                    }
                }
            }

            // lastDiffVolume is still Integer.MAX_VALUE here, because nothing was selected in the
            // first pass.
            if (null == selected && !mimeFilter.strict) {
                for (T item : items) {
                    int itemDiffVolume = scoreMedia(item);

                    if (itemDiffVolume < lastDiffVolume) {
                        selected = item;
                        lastDiffVolume = itemDiffVolume;
                    }
                }
            }

            return selected;
        }

        public T select(List<T> items) {
            final T result;
            if (usesStrictMatch()) {
                result = selectPreferred(items);
            } else {
                result = selectFallback(items);
            }

            // Debug message is built but not logged
            new StringBuilder().append("select: ").append(null == result ? "null" : result);

            return result;
        }

        protected abstract int scoreMedia(T m);

        /**
         * The default of false means selectPreferred finds nothing for selectors that do not
         * override it; CompanionSelector never reaches it because its strict mode stays off.
         */
        protected boolean matchesPreference(T m) {
            return false;
        }

        protected abstract T selectFallback(List<T> items);

        protected boolean usesStrictMatch() {
            return false;
        }
    }

    private class MediaSelector extends BaseSelector<VASTMedia, MimeFilter> {
        private final MimeFilter mimeFilter;
        private final String mediaId;

        public MediaSelector(MimeFilter criteria, String mediaId) {
            super(criteria);
            mimeFilter = criteria;
            this.mediaId = mediaId;
        }
        @Override
        protected boolean usesStrictMatch() {
            // Exact-bitrate matching applies whenever the filter does not allow any bitrate.
            return !mimeFilter.allowsAnyBitrate();
        }

        @Override
        protected int scoreMedia(VASTMedia m) {
            return Math.abs(criteria.getBitrate()  - m.bitrate);
        }

        @Override
        protected boolean matchesPreference(VASTMedia m) {
            return criteria.getBitrate()== m.bitrate;
        }

        @Override
        protected VASTMedia selectFallback(List<VASTMedia> items) {
            VASTMedia selected = null;
            // When selectMedia is called from VastAdAccessor, this id is the orientation word
            // portrait or landscape.
            if (mediaId != null) {
                // Prefer the last media file matching mediaId
                for (VASTMedia media : items) {
                    if (media.id != null && media.id.equals(mediaId)) {
                        selected = media;
                    }
                }
            }

            if (selected == null) {
                // Otherwise pick the best scoring media file
                selected = selectBest(items);
            }
            return selected;
        }
    }

    private class CompanionSelector extends BaseSelector<VASTCompanion, SizeFilter> {

        public CompanionSelector(SizeFilter filter) {
            super(filter);
        }

        @Override
        protected int scoreMedia(VASTCompanion m) {
            // Distance in width plus distance in height: against 640 by 640, a 600 by 500
            // companion scores 40 + 140 = 180.
            return Math.abs(criteria.width - m.width) + Math.abs(criteria.height - m.height);
        }

        @Override
        protected VASTCompanion selectFallback(List<VASTCompanion> items) {
            return selectBest(items);
        }
    }
}
