package vast;

/**
 * Video counterpart of VastAudioPlayer. It reports progress and state changes to vastAd while
 * tracking is enabled.
 */
public class VastVideoPlayer extends com.instreamatic.player.c_2
{
    protected final com.instreamatic.vast.a_2 vastAd;
    private boolean trackingEnabled;

    private int lastPositionSec;
    private int lastPercent;

    public VastVideoPlayer(long interval,
                            com.instreamatic.vast.a_2 vastAd,
                            boolean looped,
                            com.instreamatic.player.b_2.d_2 startCallback,
                            com.instreamatic.player.b_2.b_3 completionCallback,
                            com.instreamatic.player.b_2.a_2 errorCallback)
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
    protected void r(com.instreamatic.player.b_2.c_2 oldState, com.instreamatic.player.b_2.c_2 newState) {
        super.r(oldState, newState);

        if (trackingEnabled) {
            // READY to PLAYING sends impression and then start, in that order. ERROR is sent from
            // any state.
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

            if (newState == com.instreamatic.player.b_2.c_2.ERROR)
            {
                vastAd.a(com.instreamatic.vast.model.a_2.error);
            }
        }
    }

    @Override
    public void s() {
        if (trackingEnabled)
        {
            // Sent before super.s(), so it comes ahead of the parent's handling.
            vastAd.a(com.instreamatic.vast.model.a_2.complete);
        }

        super.s();
    }
}
