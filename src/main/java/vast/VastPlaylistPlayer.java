package vast;

import android.content.Context;
import android.media.AudioManager;

import com.instreamatic.vast.model.VASTMedia;

/**
 * Playlist counterpart of VastAudioPlayer. It reports progress and state changes to vastAd while
 * tracking is enabled.
 */
public class VastPlaylistPlayer extends com.instreamatic.player.d_2 {
    protected final com.instreamatic.vast.a_2 vastAd;
    private boolean trackingEnabled;

    private int lastPositionSec;
    private int lastPercent;


    public VastPlaylistPlayer(Context context,
                               VASTMedia main, VASTMedia fallback,
                               boolean looped,
                               com.instreamatic.vast.a_2 vastAd,
                               boolean autoplay,
                               com.instreamatic.player.b_2.d_2 startCallback,
                               com.instreamatic.player.b_2.b_3 completionCallback,
                               com.instreamatic.player.b_2.a_2 errorCallback) {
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
    protected void r(com.instreamatic.player.b_2.c_2 oldState, com.instreamatic.player.b_2.c_2 newState) {
        super.r(oldState, newState);

        if (trackingEnabled) {
            // READY to PLAYING sends impression and then start. ERROR is sent regardless of the
            // previous state.
            if (oldState == com.instreamatic.player.b_2.c_2.READY && newState == com.instreamatic.player.b_2.c_2.PLAYING) {
                vastAd.a(com.instreamatic.vast.model.a_2.impression);
                vastAd.a(com.instreamatic.vast.model.a_2.start);
            }

            if (oldState == com.instreamatic.player.b_2.c_2.PLAYING && newState == com.instreamatic.player.b_2.c_2.PAUSED)
            {
                vastAd.a(com.instreamatic.vast.model.a_2.pause);
            }

            if (oldState == com.instreamatic.player.b_2.c_2.PAUSED && newState == com.instreamatic.player.b_2.c_2.PLAYING)
            {
                vastAd.a(com.instreamatic.vast.model.a_2.resume);
            }

            if (newState == com.instreamatic.player.b_2.c_2.ERROR) {
                vastAd.a(com.instreamatic.vast.model.a_2.error);
            }
        }
    }
}
