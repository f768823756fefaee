/*
 * Extends a playlist player, built from a main and a fallback media file, to report playback to an
 * ad tracker. State changes into playing, paused or error become tracked events. Each progress
 * tick reports every second and percent passed since the last tick, taken from the player's
 * position. Unlike the audio and video players, it overrides no completion hook, so it sends no
 * complete event itself.
 */
package vast;

import android.content.Context;
import android.media.AudioManager;

import com.instreamatic.vast.model.VASTEvent;
import com.instreamatic.vast.model.VASTMedia;

public class VastPlaylistPlayer extends com.instreamatic.player.PlaylistPlayer {
    protected final com.instreamatic.vast.VASTTracker vastAd;
    private boolean trackingEnabled;

    /**
     * Values reported at the previous tick, starting at 0, so the first tick reports from 1
     * upward.
     */
    private int lastPositionSec;
    private int lastPercent;


    public VastPlaylistPlayer(Context context,
                               VASTMedia main, VASTMedia fallback,
                               boolean looped,
                               com.instreamatic.vast.VASTTracker vastAd,
                               boolean autoplay,
                               StateListener startCallback,
                               CompletionListener completionCallback,
                               ErrorListener errorCallback) {
        // Plays on the music stream; looping and autoplay are left to the parent.
        super(context, main, fallback, looped, autoplay, AudioManager.STREAM_MUSIC, startCallback, completionCallback, errorCallback);

        this.vastAd = vastAd;

        lastPositionSec = 0;
        lastPercent = 0;

        // Tracking is on only when an ad is given. setTrackingEnabled can switch it afterwards.
        trackingEnabled = vastAd != null;
    }

    @Override
    public void setTrackingEnabled(boolean value) {
        trackingEnabled = value;
    }

    @Override
    protected void onProgress(int seconds, int percent) {
        super.onProgress(seconds, percent);

        // Whole seconds and percent from player's position. For example, 7800 ms gives 7, and 2000 of
        // 8000 ms gives 25.
        int newPositionSec = Math.round(player.getPosition() / 1000L);
        int newPercent = Math.round((float)player.getPosition() / (float)player.getDuration() * 100);

        if (trackingEnabled) {
            // One call per second and per percent crossed since the last tick. For example, going
            // from 1 to 3 calls trackSecond(2) and trackSecond(3). A backward move calls nothing.
            for (int i = lastPositionSec; ++i <= newPositionSec;) {
                vastAd.trackSecond(i);
            }
            for (int i = lastPercent; ++i <= newPercent;) {
                vastAd.trackPercent(i);
            }
        }

        // Kept current even while tracking is off, so re-enabling it skips rather than replays the
        // range played meanwhile.
        lastPositionSec = newPositionSec;
        lastPercent = newPercent;
    }

    @Override
    protected void onStateChange(State oldState, State newState) {
        super.onStateChange(oldState, newState);

        if (trackingEnabled) {
            // Impression and start are sent together, only for READY to PLAYING; PAUSED to PLAYING
            // sends resume.
            if (oldState == State.READY && newState == State.PLAYING) {
                vastAd.track(VASTEvent.impression);
                vastAd.track(VASTEvent.start);
            }

            if (oldState == State.PLAYING && newState == State.PAUSED)
            {
                vastAd.track(VASTEvent.pause);
            }

            if (oldState == State.PAUSED && newState == State.PLAYING)
            {
                vastAd.track(VASTEvent.resume);
            }

            // Any transition into ERROR is tracked, whatever the old state.
            if (newState == State.ERROR) {
                vastAd.track(VASTEvent.error);
            }
        }
    }
}
