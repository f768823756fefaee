// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its player base.
package com.instreamatic.player;

import android.os.Handler;
import android.os.Looper;

/**
 * A player whose State is reported to one StateListener; while PLAYING it reports its progress
 * every interval. Callbacks run on the main looper.
 */
public abstract class BasePlayer {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final long interval;
    protected final CompletionListener completionCallback;
    protected final ErrorListener errorCallback;
    private State state = State.PREPARE;
    private StateListener listener;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                progress();
                handler.postDelayed(this, interval);
            }
        }
    };

    protected BasePlayer(long interval, StateListener startCallback, CompletionListener completionCallback, ErrorListener errorCallback) {
        this.interval = interval;
        this.listener = startCallback;
        this.completionCallback = completionCallback;
        this.errorCallback = errorCallback;
    }

    public State getState() {
        return state;
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    /** Switches the tracking of a VAST player; plain players have none. */
    public void setTrackingEnabled(boolean value) {
    }

    /** Pauses. */
    public abstract void pause();

    /** Resumes. */
    public abstract void resume();

    public abstract void stop();

    protected abstract void changed(State oldState, State newState);

    protected abstract void progress();

    protected void set(State newState) {
        State oldState = state;
        state = newState;
        changed(oldState, newState);
        if (newState == State.PLAYING) {
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, interval);
        }
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    protected void fail(Exception e) {
        set(State.ERROR);
        if (errorCallback != null) {
            errorCallback.onError(this, e);
        }
    }

    protected void complete() {
        set(State.STOPPED);
        if (completionCallback != null) {
            completionCallback.onComplete(this);
        }
    }

    protected static int percent(long position, long duration) {
        return duration <= 0 ? 0 : (int) (position * 100 / duration);
    }

    public enum State {
        PREPARE,
        READY,
        PLAYING,
        PAUSED,
        BUFFERING,
        STOPPED,
        ERROR
    }

    /** State listener. */
    public interface StateListener {
        void onStateChanged(State state);
    }

    /** Completion listener. */
    public interface CompletionListener {
        void onComplete(BasePlayer player);
    }

    /** Error listener. */
    public interface ErrorListener {
        void onError(BasePlayer player, Exception e);
    }
}
