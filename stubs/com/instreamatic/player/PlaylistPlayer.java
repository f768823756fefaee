// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its playlist player.
package com.instreamatic.player;

import android.content.Context;

import com.instreamatic.vast.model.VASTMedia;

import utils.ScreenUtils;

/**
 * Plays a media file through an inner audio player b and takes over its states: the main file, or
 * the fallback when there is no main one. setMedia picks the file for the screen's orientation.
 * q reports progress, r state changes.
 */
public class PlaylistPlayer extends BasePlayer {
    private final Context context;
    private final boolean autoplay;
    private final int streamType;
    protected AudioPlayer b;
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
        b = new AudioPlayer(context, media.b, autoplay, streamType, new StateListener() {
            @Override
            public void z(State state) {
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
    public void a() {
        b.a();
    }

    @Override
    public void i() {
        b.i();
    }

    @Override
    public void stop() {
        b.stop();
    }

    @Override
    protected void progress() {
        q(b.k() / 1000, percent(b.k(), b.b()));
    }

    @Override
    protected void changed(State oldState, State newState) {
        r(oldState, newState);
    }

    protected void q(int seconds, int percent) {
    }

    protected void r(State oldState, State newState) {
    }
}
