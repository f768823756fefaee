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
public class d_2 extends b_2 {
    private final Context context;
    private final boolean autoplay;
    private final int streamType;
    protected com.instreamatic.player.a_2 b;
    private String name;

    public d_2(Context context, VASTMedia main, VASTMedia fallback, boolean looped, boolean autoplay, int streamType,
               b_2.d_2 startCallback, b_3 completionCallback, a_2 errorCallback) {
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
        b = new com.instreamatic.player.a_2(context, media.b, autoplay, streamType, new b_2.d_2() {
            @Override
            public void z(c_2 state) {
                if (state == c_2.STOPPED) {
                    complete();
                } else if (state == c_2.ERROR) {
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
    protected void changed(c_2 oldState, c_2 newState) {
        r(oldState, newState);
    }

    protected void q(int seconds, int percent) {
    }

    protected void r(c_2 oldState, c_2 newState) {
    }
}
