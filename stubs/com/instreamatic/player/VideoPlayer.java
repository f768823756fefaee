// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its video player.
package com.instreamatic.player;

/**
 * Plays a video of a given length by the clock (the picture is the host's): start(duration) goes
 * READY then PLAYING, and end() ends it as STOPPED. onProgress reports progress, onStateChange
 * state changes.
 */
public class VideoPlayer extends BasePlayer {
    private final boolean looped;
    private long duration;
    private long played;
    private long startedAt;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            end();
        }
    };

    public VideoPlayer(long interval, boolean looped, StateListener startCallback, CompletionListener completionCallback, ErrorListener errorCallback) {
        super(interval, startCallback, completionCallback, errorCallback);
        this.looped = looped;
    }

    public void start(long duration) {
        this.duration = duration;
        played = 0;
        set(State.READY);
        run();
    }

    private void run() {
        startedAt = android.os.SystemClock.uptimeMillis();
        handler.postDelayed(end, duration - played);
        set(State.PLAYING);
    }

    /** Position in milliseconds. */
    public long getPosition() {
        return played + (getState() == State.PLAYING ? android.os.SystemClock.uptimeMillis() - startedAt : 0);
    }

    /** Duration in milliseconds. */
    public long getDuration() {
        return duration;
    }

    @Override
    public void pause() {
        if (getState() == State.PLAYING) {
            played = getPosition();
            handler.removeCallbacks(end);
            set(State.PAUSED);
        }
    }

    @Override
    public void resume() {
        if (getState() == State.PAUSED) {
            run();
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacks(end);
        set(State.STOPPED);
    }

    /** The video reached its end: a looped one starts over, others stop. */
    public void end() {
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
        onProgress((int) (getPosition() / 1000), percent(getPosition(), duration));
    }

    @Override
    protected void changed(State oldState, State newState) {
        onStateChange(oldState, newState);
    }

    protected void onProgress(int seconds, int percent) {
    }

    protected void onStateChange(State oldState, State newState) {
    }
}
