/*
 * Reads play data from an inline ad set in the public inline field, giving null, -1, false or a
 * fresh empty list when no ad is set. When hasDialog is true, the skip offset and media list come
 * from the dialog's values instead of the inline ad. Media and companion choice is delegated to
 * the shared selector.
 */
package vast;

import com.instreamatic.vast.model.VASTAd;
import com.instreamatic.vast.model.VASTCompanion;
import com.instreamatic.vast.model.VASTDialogStep;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTMedia;
import com.instreamatic.vast.model.VASTTrackingEvent;
import com.instreamatic.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.List;

public class VastAdAccessor {
    public VASTInline inline;
    protected VastMediaSelector selector = new VastMediaSelector();
    public VASTDialogStep getDialogStep() {
        if(inline == null) {
            return null;
        }
        return inline.dialog;
    }
    public int  getSkipOffset() {
        if(inline ==null) return -1;
        // A dialog's skip offset replaces the inline one, even when the inline ad has its own.
        return inline.hasDialog() ? VASTValues.getSkipOffset(inline.dialog.values.values) : inline.skipOffset;
    }

    public List<String> getImpressionUrls() {
          return inline == null ? new ArrayList<String>() : inline.impressions;
    }
    public List<VASTTrackingEvent> getTrackingEvents() {
        return inline == null ? new ArrayList<VASTTrackingEvent>() : inline.trackingEvents;
    }
    public List<String> getErrorUrls() {
        return inline == null ? new ArrayList<String>() : inline.errors  ;
    }
    public VASTMedia selectMedia(boolean isPortrait){
        if(inline == null) return null;
        // The orientation word is passed as the media id, so when the selector is not in strict
        // bitrate mode, it takes the last media file whose id equals this word before scoring by
        // bitrate.
        String endcardOrientation = isPortrait ? "portrait" : "landscape";
        List<VASTMedia> mediaFiles = inline.hasDialog() ? VASTValues.getMedia(inline.dialog.values.values) : inline.medias;

        return selector .selectMedia(mediaFiles, endcardOrientation);

    }
    public String getClickThroughUrl() {
        if (inline == null) return null;

        String clickThrough = inline.videoClicks.clickThrough;
        if(clickThrough == null) {
            // Without a video click-through, the companion closest to the selector's size target
            // supplies it; the result is null if there is none.
            final VASTCompanion companion = selector.selectCompanion(inline.companions);
            if (companion != null) {
                clickThrough = companion.clickThrough;
            }
        }

        return clickThrough;
    }
    public VastMediaSelector getSelector() {
        return selector;

    }
    public List<String> getClickTrackingUrls() {
        return inline == null ? new ArrayList<String>() : inline.videoClicks.clickTracking;
    }
    public boolean isMediaAvailable() {
        return inline == null ? false : inline.isVideo();
    }

    public boolean isSkippable() {
        return inline == null ? false : inline.isSkippable();
    }
}
