// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its audio player.
package com.instreamatic.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one URL through MediaPlayer: PREPARE, READY, then PLAYING (autoplay) until STOPPED at the
 * end, or ERROR. The source is opened on the next main-loop turn, after the caller has set its
 * listener. o reports progress, p state changes.
 */
public class AudioPlayer extends BasePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    protected final MediaPlayer a = new MediaPlayer();
    private final boolean autoplay;
    private String name;

    public AudioPlayer(Context context, String url, boolean autoplay) {
        this(context, url, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public AudioPlayer(Context context, final String url, boolean autoplay, int streamType, StateListener startCallback, CompletionListener completionCallback, ErrorListener errorCallback) {
        super(1000, startCallback, completionCallback, errorCallback);
        this.autoplay = autoplay;
        a.setAudioStreamType(streamType);
        a.setOnPreparedListener(this);
        a.setOnCompletionListener(this);
        a.setOnErrorListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    a.setDataSource(url);
                    a.prepareAsync();
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
    }

    /** Names the player. */
    public void t(String name) {
        this.name = name;
    }

    public void play() {
        a.start();
        set(State.PLAYING);
    }

    @Override
    public void a() {
        if (getState() == State.PLAYING) {
            a.pause();
            set(State.PAUSED);
        }
    }

    @Override
    public void i() {
        if (getState() == State.PAUSED) {
            play();
        }
    }

    @Override
    public void stop() {
        a.release();
        set(State.STOPPED);
    }

    /** Position in milliseconds. */
    public int k() {
        return a.getCurrentPosition();
    }

    /** Duration in milliseconds. */
    public int b() {
        return a.getDuration();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        set(State.READY);
        if (autoplay) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        complete();
        a.release();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(new IllegalStateException("media error " + what + "/" + extra));
        return true;
    }

    @Override
    protected void progress() {
        o(k() / 1000, percent(k(), b()));
    }

    @Override
    protected void changed(State oldState, State newState) {
        p(oldState, newState);
    }

    protected void o(int seconds, int percent) {
    }

    protected void p(State oldState, State newState) {
    }
}
