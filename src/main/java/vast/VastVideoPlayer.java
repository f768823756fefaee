package vast;

/**
 * Video counterpart of VastAudioPlayer. It reports progress and state changes to vastAd while
 * tracking is enabled.
 */
public class VastVideoPlayer extends com.instreamatic.player.VideoPlayer
{
    protected final com.instreamatic.vast.VASTTracker vastAd;
    private boolean trackingEnabled;

    private int lastPositionSec;
    private int lastPercent;

    public VastVideoPlayer(long interval,
                            com.instreamatic.vast.VASTTracker vastAd,
                            boolean looped,
                            com.instreamatic.player.BasePlayer.StateListener startCallback,
                            com.instreamatic.player.BasePlayer.CompletionListener completionCallback,
                            com.instreamatic.player.BasePlayer.ErrorListener errorCallback)
    {
        super(interval, looped, startCallback, completionCallback, errorCallback);
        
        this.vastAd = vastAd;

        lastPositionSec = 0;
        lastPercent = 0;

        // Tracking is enabled only when an ad is given. j may change it later.
        trackingEnabled = vastAd != null;
    }

    @Override
    public void j(boolean value)
    {
        trackingEnabled = value;
    }

    @Override
    protected void q(int seconds, int percent)
    {
        super.q(seconds, percent);

        // Whole seconds and percent. For example, 12900 ms gives 12, and 3000 of 12000 ms gives
        // 25.
        int newPositionSec = Math.round(getPosition() / 1000);
        int newPercent = Math.round((float)getPosition() / (float)b() * 100);

        if (trackingEnabled) {
            // Each second and percent crossed since the previous tick gets one call, so sparse
            // ticks skip none. Going from 10 to 12 calls c(11) and c(12). Backward moves call
            // nothing.
            for (int i = lastPositionSec; ++i <= newPositionSec;) {
                vastAd.c(i);
            }
            for (int i = lastPercent; ++i <= newPercent;) {
                vastAd.d(i);
            }
        }

        // Stored even with tracking off, so turning it on later starts from the current position.
        lastPositionSec = newPositionSec;
        lastPercent = newPercent;
    }

    @Override
    protected void r(com.instreamatic.player.BasePlayer.State oldState, com.instreamatic.player.BasePlayer.State newState) {
        super.r(oldState, newState);

        if (trackingEnabled) {
            // READY to PLAYING sends impression and then start, in that order. ERROR is sent from
            // any state.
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

            if (newState == com.instreamatic.player.BasePlayer.State.ERROR)
            {
                vastAd.a(com.instreamatic.vast.model.VASTEvent.error);
            }
        }
    }

    @Override
    public void s() {
        if (trackingEnabled)
        {
            // Sent before super.s(), so it comes ahead of the parent's handling.
            vastAd.a(com.instreamatic.vast.model.VASTEvent.complete);
        }

        super.s();
    }
}
