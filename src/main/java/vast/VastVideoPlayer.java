/*
 * Extends a video player to report playback to an ad tracker: READY-to-PLAYING sends impression
 * and start, pause and resume follow the PLAYING and PAUSED transitions, entering ERROR sends
 * error, and end sends complete. Each progress tick reports every second and percent passed since
 * the last tick, taken from the player's own position and duration.
 */
package vast;

import com.instreamatic.vast.model.VASTEvent;

public class VastVideoPlayer extends com.instreamatic.player.VideoPlayer
{
    protected final com.instreamatic.vast.VASTTracker vastAd;
    private boolean trackingEnabled;

    /**
     * Previous tick's values, starting at 0, so the first tick reports from 1 upward.
     */
    private int lastPositionSec;
    private int lastPercent;

    public VastVideoPlayer(long interval,
                            com.instreamatic.vast.VASTTracker vastAd,
                            boolean looped,
                            StateListener startCallback,
                            CompletionListener completionCallback,
                            ErrorListener errorCallback)
    {
        super(interval, looped, startCallback, completionCallback, errorCallback);
        
        this.vastAd = vastAd;

        lastPositionSec = 0;
        lastPercent = 0;

        // Tracking is enabled only when an ad is given. setTrackingEnabled may change it later.
        trackingEnabled = vastAd != null;
    }

    @Override
    public void setTrackingEnabled(boolean value)
    {
        trackingEnabled = value;
    }

    @Override
    protected void onProgress(int seconds, int percent)
    {
        super.onProgress(seconds, percent);

        // Integer division before rounding drops the fraction, so 12900 ms gives 12; the percent
        // uses float division, so 450 of 1000 ms gives 45.
        int newPositionSec = Math.round(getPosition() / 1000);
        int newPercent = Math.round((float)getPosition() / (float)getDuration() * 100);

        if (trackingEnabled) {
            // Each second and percent crossed since the previous tick gets one call, so sparse
            // ticks skip none. Going from 10 to 12 calls trackSecond(11) and trackSecond(12). Backward moves call
            // nothing.
            for (int i = lastPositionSec; ++i <= newPositionSec;) {
                vastAd.trackSecond(i);
            }
            for (int i = lastPercent; ++i <= newPercent;) {
                vastAd.trackPercent(i);
            }
        }

        // Stored even with tracking off, so turning tracking on later does not replay the range
        // played meanwhile.
        lastPositionSec = newPositionSec;
        lastPercent = newPercent;
    }

    @Override
    protected void onStateChange(State oldState, State newState) {
        super.onStateChange(oldState, newState);

        if (trackingEnabled) {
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

            // Any transition into ERROR is tracked, whatever the previous state.
            if (newState == State.ERROR)
            {
                vastAd.track(VASTEvent.error);
            }
        }
    }

    @Override
    public void end() {
        // Complete is tied to end here, not to a completion callback.
        if (trackingEnabled)
        {
            // Sent before super.end(), so it comes ahead of the parent's handling.
            vastAd.track(VASTEvent.complete);
        }

        super.end();
    }
}
