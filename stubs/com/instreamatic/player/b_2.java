// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its player base.
package com.instreamatic.player;

import android.os.Handler;
import android.os.Looper;

/**
 * A player with a state (c_2) reported to one state listener (d_2); while PLAYING it reports its
 * progress every interval. Callbacks run on the main looper.
 */
public abstract class b_2 {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final long interval;
    protected final b_3 completionCallback;
    protected final a_2 errorCallback;
    private c_2 state = c_2.PREPARE;
    private d_2 listener;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state == c_2.PLAYING) {
                progress();
                handler.postDelayed(this, interval);
            }
        }
    };

    protected b_2(long interval, d_2 startCallback, b_3 completionCallback, a_2 errorCallback) {
        this.interval = interval;
        this.listener = startCallback;
        this.completionCallback = completionCallback;
        this.errorCallback = errorCallback;
    }

    public c_2 getState() {
        return state;
    }

    public void v(d_2 listener) {
        this.listener = listener;
    }

    /** Switches the tracking of a VAST player; plain players have none. */
    public void j(boolean value) {
    }

    /** Pauses. */
    public abstract void a();

    /** Resumes. */
    public abstract void i();

    public abstract void stop();

    protected abstract void changed(c_2 oldState, c_2 newState);

    protected abstract void progress();

    protected void set(c_2 newState) {
        c_2 oldState = state;
        state = newState;
        changed(oldState, newState);
        if (newState == c_2.PLAYING) {
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, interval);
        }
        if (listener != null) {
            listener.z(newState);
        }
    }

    protected void fail(Exception e) {
        set(c_2.ERROR);
        if (errorCallback != null) {
            errorCallback.onError(this, e);
        }
    }

    protected void complete() {
        set(c_2.STOPPED);
        if (completionCallback != null) {
            completionCallback.onComplete(this);
        }
    }

    protected static int percent(long position, long duration) {
        return duration <= 0 ? 0 : (int) (position * 100 / duration);
    }

    public enum c_2 {
        PREPARE,
        READY,
        PLAYING,
        PAUSED,
        BUFFERING,
        STOPPED,
        ERROR
    }

    /** State listener. */
    public interface d_2 {
        void z(c_2 state);
    }

    /** Completion listener. */
    public interface b_3 {
        void onComplete(b_2 player);
    }

    /** Error listener. */
    public interface a_2 {
        void onError(b_2 player, Exception e);
    }
}
