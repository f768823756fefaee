/*
 * Checks media and companion selection on a fixed set of three VASTMedia: an mp4 video at bitrate
 * 64 and MP3 audio at 192 and 128. VastAdAccessor picks from an inline ad, while VastMediaSelector
 * applies a MimeFilter built from types, a bitrate and a strict flag.
 */
package vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.instreamatic.vast.model.VASTCompanion;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTMedia;

import java.util.Arrays;
import java.util.List;

import filter.MimeFilter;

import org.junit.Test;

public class VastMediaSelectorTest {
    private static final String[] MP3 = {"audio/mpeg"};
    private final VASTMedia video = new VASTMedia("video", "video/mp4", 64, "portrait");
    private final VASTMedia high = new VASTMedia("high", "audio/mpeg", 192, null);
    private final VASTMedia low = new VASTMedia("low", "audio/mpeg", 128, null);
    private final List<VASTMedia> media = Arrays.asList(video, high, low);

    @Test
    public void picksMediaByIdBitrateAndMimeTypeAndCompanionsBySize() {
        VastAdAccessor accessor = new VastAdAccessor();
        accessor.inline = new VASTInline("ad");
        accessor.inline.medias.addAll(media);
        accessor.inline.companions.add(new VASTCompanion("small", "image/png", 300, 250, "http://localhost/small"));
        accessor.inline.companions.add(new VASTCompanion("big", "image/png", 600, 600, "http://localhost/big"));

        // With true the accessor returns the video entry; with false it returns the 128 audio.
        assertEquals(video, accessor.selectMedia(true));
        assertEquals(low, accessor.selectMedia(false));
        // An MP3 filter at 192 selects the 192 entry.
        assertEquals(high, new VastMediaSelector(new MimeFilter(MP3, 192, false), null).selectMedia(media, null));
        // The click-through URL comes from the larger companion, 600x600 over 300x250.
        assertEquals("http://localhost/big", accessor.getClickThroughUrl());
    }

    @Test
    public void strictMimeFilterNeverFallsBack() {
        String[] aac = {"audio/aac"};
        // No aac entry exists, so the non-strict filter at 128 falls back to the audio at bitrate
        // 128, and at bitrate 0 to the video, the list's first entry; the strict filters give null
        // in both cases.
        assertEquals(low, new VastMediaSelector(new MimeFilter(aac, 128, false), null).selectMedia(media, null));
        assertNull(new VastMediaSelector(new MimeFilter(aac, 128, true), null).selectMedia(media, null));
        assertEquals(video, new VastMediaSelector(new MimeFilter(aac, 0, false), null).selectMedia(media, null));
        assertNull(new VastMediaSelector(new MimeFilter(aac, 0, true), null).selectMedia(media, null));
    }
}
