package vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Forwards playback progress and state changes to vastAd while tracking is enabled.
 */
public class VastAudioPlayer extends com.instreamatic.player.AudioPlayer {
    protected final com.instreamatic.vast.VASTTracker vastAd;
    private boolean trackingEnabled;

    private int lastPositionSec;
    private int lastPercent;

    public VastAudioPlayer(Context context, String filepath, com.instreamatic.vast.VASTTracker vastAd,
                           boolean autoplay,
                           com.instreamatic.player.BasePlayer.StateListener startCallback,
                           com.instreamatic.player.BasePlayer.CompletionListener completionCallback,
                           com.instreamatic.player.BasePlayer.ErrorListener errorCallback) {
        super(context, filepath, autoplay, AudioManager.STREAM_MUSIC, startCallback, completionCallback, errorCallback);

        this.vastAd = vastAd;

        lastPositionSec = 0;
        lastPercent = 0;

        // Tracking starts on only when an ad is given. j can switch it later.
        trackingEnabled = vastAd != null;
    }

    @Override
    public void j(boolean value) {
        trackingEnabled = value;
    }

    @Override
    protected void o(int seconds, int percent) {
        super.o(seconds, percent);

        // Whole seconds and percent. For example, 6400 ms gives 6, and 4500 of 10000 ms gives 45.
        int newPositionSec = Math.round(a.getCurrentPosition() / 1000);
        int newPercent = Math.round((float)a.getCurrentPosition() / (float)a.getDuration() * 100);

        if (trackingEnabled) {
            // Calls once for every second and percent crossed since the last tick. For example,
            // going from 3 to 6 calls c(4), c(5), c(6). Moving backward calls nothing.
            for (int i = lastPositionSec; ++i <= newPositionSec;) {
                vastAd.c(i);
            }
            for (int i = lastPercent; ++i <= newPercent;) {
                vastAd.d(i);
            }
        }

        // Updated even while tracking is off, so enabling tracking later does not replay earlier
        // progress.
        lastPositionSec = newPositionSec;
        lastPercent = newPercent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (trackingEnabled)
        {
            // Sent before super.onCompletion, so it comes ahead of the parent's completion
            // handling.
            vastAd.a(com.instreamatic.vast.model.VASTEvent.complete);
        }

        super.onCompletion(mediaPlayer);
    }

    @Override
    protected void p(com.instreamatic.player.BasePlayer.State oldState, com.instreamatic.player.BasePlayer.State newState) {
        super.p(oldState, newState);

        if (trackingEnabled) {
            // READY to PLAYING reports impression and then start. ERROR is reported whatever the
            // previous state was.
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
