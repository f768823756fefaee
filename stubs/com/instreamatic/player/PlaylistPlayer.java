// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its playlist player.
package com.instreamatic.player;

import android.content.Context;

import com.instreamatic.vast.model.VASTMedia;

import utils.ScreenUtils;

/**
 * Plays a media file through an inner audio player and takes over its states: the main file, or
 * the fallback when there is no main one. setMedia picks the file for the screen's orientation.
 * onProgress reports progress, onStateChange state changes.
 */
public class PlaylistPlayer extends BasePlayer {
    private final Context context;
    private final boolean autoplay;
    private final int streamType;
    protected AudioPlayer player;
    private String name;

    public PlaylistPlayer(Context context, VASTMedia main, VASTMedia fallback, boolean looped, boolean autoplay, int streamType,
               StateListener startCallback, CompletionListener completionCallback, ErrorListener errorCallback) {
        super(1000, startCallback, completionCallback, errorCallback);
        this.context = context;
        this.autoplay = autoplay;
        this.streamType = streamType;
        play(main != null ? main : fallback);
    }

    public void setMedia(VASTMedia portrait, VASTMedia landscape, boolean fullscreen) {
        VASTMedia first = ScreenUtils.isPortrait(context) ? portrait : landscape;
        play(first != null ? first : (first == portrait ? landscape : portrait));
    }

    public void setName(String name) {
        this.name = name;
    }

    private void play(VASTMedia media) {
        if (media == null) {
            return;
        }
        player = new AudioPlayer(context, media.url, autoplay, streamType, new StateListener() {
            @Override
            public void onStateChanged(State state) {
                if (state == State.STOPPED) {
                    complete();
                } else if (state == State.ERROR) {
                    fail(new IllegalStateException("playlist item failed"));
                } else {
                    set(state);
                }
            }
        }, null, null);
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void resume() {
        player.resume();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    protected void progress() {
        onProgress(player.getPosition() / 1000, percent(player.getPosition(), player.getDuration()));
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
