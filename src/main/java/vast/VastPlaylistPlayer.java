package vast;

import android.content.Context;
import android.media.AudioManager;

import com.instreamatic.vast.model.VASTMedia;

/**
 * Playlist counterpart of VastAudioPlayer. It reports progress and state changes to vastAd while
 * tracking is enabled.
 */
public class VastPlaylistPlayer extends com.instreamatic.player.PlaylistPlayer {
    protected final com.instreamatic.vast.VASTTracker vastAd;
    private boolean trackingEnabled;

    private int lastPositionSec;
    private int lastPercent;


    public VastPlaylistPlayer(Context context,
                               VASTMedia main, VASTMedia fallback,
                               boolean looped,
                               com.instreamatic.vast.VASTTracker vastAd,
                               boolean autoplay,
                               com.instreamatic.player.BasePlayer.StateListener startCallback,
                               com.instreamatic.player.BasePlayer.CompletionListener completionCallback,
                               com.instreamatic.player.BasePlayer.ErrorListener errorCallback) {
        super(context, main, fallback, looped, autoplay, AudioManager.STREAM_MUSIC, startCallback, completionCallback, errorCallback);

        this.vastAd = vastAd;

        lastPositionSec = 0;
        lastPercent = 0;

        // Tracking is on only when an ad is given. j can switch it afterwards.
        trackingEnabled = vastAd != null;
    }

    @Override
    public void j(boolean value) {
        trackingEnabled = value;
    }

    @Override
    protected void q(int seconds, int percent) {
        super.q(seconds, percent);

        // Whole seconds and percent from b's position. For example, 7800 ms gives 7, and 2000 of
        // 8000 ms gives 25.
        int newPositionSec = Math.round(b.k() / 1000L);
        int newPercent = Math.round((float)b.k() / (float)b.b() * 100);

        if (trackingEnabled) {
            // One call per second and per percent crossed since the last tick. For example, going
            // from 1 to 3 calls c(2) and c(3). A backward move calls nothing.
            for (int i = lastPositionSec; ++i <= newPositionSec;) {
                vastAd.c(i);
            }
            for (int i = lastPercent; ++i <= newPercent;) {
                vastAd.d(i);
            }
        }

        // Kept up to date even with tracking off, so enabling it later does not replay earlier
        // progress.
        lastPositionSec = newPositionSec;
        lastPercent = newPercent;
    }

    @Override
    protected void r(com.instreamatic.player.BasePlayer.State oldState, com.instreamatic.player.BasePlayer.State newState) {
        super.r(oldState, newState);

        if (trackingEnabled) {
            // READY to PLAYING sends impression and then start. ERROR is sent regardless of the
            // previous state.
            if (oldState == com.instreamatic.player.BasePlayer.State.READY && newState == com.instreamatic.player.BasePlayer.State.PLAYING) {
                vastAd.a(com.instreamatic.vast.model.VASTEvent.impression);
                vastAd.a(com.instreamatic.vast.model.VASTEvent.start);
            }

            if (oldState == com.instreamatic.player.BasePlayer.State.PLAYING && newState == com.instreamatic.player.BasePlayer.State.PAUSED)
            {
                vastAd.a(com.instreamatic.vast.model.VASTEvent.pause);
            }

            if (oldState == com.instreamatic.player.BasePlayer.State.PAUSED && newState == com.instreamatic.player.BasePlayer.State.PLAYING)
            {
                vastAd.a(com.instreamatic.vast.model.VASTEvent.resume);
            }

            if (newState == com.instreamatic.player.BasePlayer.State.ERROR) {
                vastAd.a(com.instreamatic.vast.model.VASTEvent.error);
            }
        }
    }
}
