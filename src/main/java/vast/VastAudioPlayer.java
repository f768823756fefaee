/*
 * Extends an audio player to report playback to an ad tracker: start, pause, resume and error
 * transitions become tracked events, and completion sends a complete event. Each progress tick
 * reports every whole second and percent passed since the previous tick. Tracking can be turned
 * off without stopping playback.
 */
package vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.instreamatic.vast.model.VASTEvent;

public class VastAudioPlayer extends com.instreamatic.player.AudioPlayer {
    protected final com.instreamatic.vast.VASTTracker vastAd;
    private boolean trackingEnabled;

    /**
     * Last reported second and percent; they start at 0, so the first tick reports from 1 upward.
     */
    private int lastPositionSec;
    private int lastPercent;

    public VastAudioPlayer(Context context, String filepath, com.instreamatic.vast.VASTTracker vastAd,
                           boolean autoplay,
                           StateListener startCallback,
                           CompletionListener completionCallback,
                           ErrorListener errorCallback) {
        super(context, filepath, autoplay, AudioManager.STREAM_MUSIC, startCallback, completionCallback, errorCallback);

        this.vastAd = vastAd;

        lastPositionSec = 0;
        lastPercent = 0;

        // Tracking starts on only when an ad is given. setTrackingEnabled can switch it later.
        trackingEnabled = vastAd != null;
    }

    @Override
    public void setTrackingEnabled(boolean value) {
        trackingEnabled = value;
    }

    @Override
    protected void onProgress(int seconds, int percent) {
        super.onProgress(seconds, percent);

        // The tick's own arguments go only to super; tracking recomputes position from the media
        // player, with integer division, so 7800 ms gives 7.
        int newPositionSec = Math.round(mediaPlayer.getCurrentPosition() / 1000);
        // Float division keeps fractions before rounding: 2999 of 10000 ms gives 29.99, rounded to
        // 30.
        int newPercent = Math.round((float)mediaPlayer.getCurrentPosition() / (float)mediaPlayer.getDuration() * 100);

        if (trackingEnabled) {
            // Calls once for every second and percent crossed since the last tick. For example,
            // going from 3 to 6 calls trackSecond(4), trackSecond(5), trackSecond(6). Moving backward calls nothing.
            for (int i = lastPositionSec; ++i <= newPositionSec;) {
                vastAd.trackSecond(i);
            }
            for (int i = lastPercent; ++i <= newPercent;) {
                vastAd.trackPercent(i);
            }
        }

        // Updated even with tracking off, so turning it back on does not replay the seconds and
        // percents played meanwhile.
        lastPositionSec = newPositionSec;
        lastPercent = newPercent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (trackingEnabled)
        {
            // Sent before super.onCompletion, so the tracker hears of completion ahead of the
            // parent's handling.
            vastAd.track(VASTEvent.complete);
        }

        super.onCompletion(mediaPlayer);
    }

    @Override
    protected void onStateChange(State oldState, State newState) {
        super.onStateChange(oldState, newState);

        if (trackingEnabled) {
            // Only a READY-to-PLAYING transition counts as the start, sending impression before
            // start; PAUSED to PLAYING sends resume instead.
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

            if (newState == State.ERROR) {
                vastAd.track(VASTEvent.error);
            }
        }
    }
}
