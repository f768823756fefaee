// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its video player.
package com.instreamatic.player;

/**
 * Plays a video of a given length by the clock (the picture is the host's): start(duration) goes
 * READY then PLAYING, and s() ends it as STOPPED. q reports progress, r state changes.
 */
public class c_2 extends b_2 {
    private final boolean looped;
    private long duration;
    private long played;
    private long startedAt;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            s();
        }
    };

    public c_2(long interval, boolean looped, d_2 startCallback, b_3 completionCallback, a_2 errorCallback) {
        super(interval, startCallback, completionCallback, errorCallback);
        this.looped = looped;
    }

    public void start(long duration) {
        this.duration = duration;
        played = 0;
        set(c_2.READY);
        run();
    }

    private void run() {
        startedAt = android.os.SystemClock.uptimeMillis();
        handler.postDelayed(end, duration - played);
        set(c_2.PLAYING);
    }

    /** Position in milliseconds. */
    public long getPosition() {
        return played + (getState() == c_2.PLAYING ? android.os.SystemClock.uptimeMillis() - startedAt : 0);
    }

    /** Duration in milliseconds. */
    public long b() {
        return duration;
    }

    @Override
    public void a() {
        if (getState() == c_2.PLAYING) {
            played = getPosition();
            handler.removeCallbacks(end);
            set(c_2.PAUSED);
        }
    }

    @Override
    public void i() {
        if (getState() == c_2.PAUSED) {
            run();
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacks(end);
        set(c_2.STOPPED);
    }

    /** The video reached its end: a looped one starts over, others stop. */
    public void s() {
        if (looped) {
            played = 0;
            run();
        } else {
            played = duration;
            complete();
        }
    }

    /** The video cannot play. */
    public void error(Exception e) {
        handler.removeCallbacks(end);
        fail(e);
    }

    @Override
    protected void progress() {
        q((int) (getPosition() / 1000), percent(getPosition(), duration));
    }

    @Override
    protected void changed(c_2 oldState, c_2 newState) {
        r(oldState, newState);
    }

    protected void q(int seconds, int percent) {
    }

    protected void r(c_2 oldState, c_2 newState) {
    }
}
