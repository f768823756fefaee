// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its audio player.
package com.instreamatic.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one URL through MediaPlayer: PREPARE, READY, then PLAYING (autoplay) until STOPPED at the
 * end, or ERROR. The source is opened on the next main-loop turn, after the caller has set its
 * listener. onProgress reports progress, onStateChange state changes.
 */
public class AudioPlayer extends BasePlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    protected final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean autoplay;
    private String name;

    public AudioPlayer(Context context, String url, boolean autoplay) {
        this(context, url, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public AudioPlayer(Context context, final String url, boolean autoplay, int streamType, StateListener startCallback, CompletionListener completionCallback, ErrorListener errorCallback) {
        super(1000, startCallback, completionCallback, errorCallback);
        this.autoplay = autoplay;
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    fail(e);
                }
            }
        });
    }

    /** Names the player. */
    public void setName(String name) {
        this.name = name;
    }

    public void play() {
        mediaPlayer.start();
        set(State.PLAYING);
    }

    @Override
    public void pause() {
        if (getState() == State.PLAYING) {
            mediaPlayer.pause();
            set(State.PAUSED);
        }
    }

    @Override
    public void resume() {
        if (getState() == State.PAUSED) {
            play();
        }
    }

    @Override
    public void stop() {
        mediaPlayer.release();
        set(State.STOPPED);
    }

    /** Position in milliseconds. */
    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /** Duration in milliseconds. */
    public int getDuration() {
        return mediaPlayer.getDuration();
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
        mediaPlayer.release();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(new IllegalStateException("media error " + what + "/" + extra));
        return true;
    }

    @Override
    protected void progress() {
        onProgress(getPosition() / 1000, percent(getPosition(), getDuration()));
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
