// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad manager.
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.core.EventDispatcher;
import com.instreamatic.vast.model.VASTInline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import core.AdmanEvent;
import adman.core.PendingIntentQueue;
import vast.VastPlaylistPlayer;
import module.Source;
import vast.AdmanVastSource;

/**
 * Loads ads for one request through the project's AdmanVastSource from the ad server (system
 * property "adman.server", by default the API stand-in's /vast on this machine) and reports READY for the first inline
 * ad. Playing it is plain: STARTED (impression and start tracked), then COMPLETED (complete
 * tracked) on the next main-loop turn, unless paused or stopped first. Listeners hear events on the
 * main looper.
 */
public class a_2 implements d_2, AdmanEvent.Listener {
    private final Context context;
    private final AdmanRequest request;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final List<r3.b_2.b_3> listeners = new CopyOnWriteArrayList<>();
    private final AdmanVastSource source = new AdmanVastSource();
    private PendingIntentQueue intents;
    private VASTInline inline;
    private com.instreamatic.vast.a_2 tracker;
    private boolean ready;
    private boolean playing;
    private boolean paused;
    private final Runnable completion = () -> {
        playing = false;
        tracker.a(com.instreamatic.vast.model.a_2.complete);
        send(r3.b_2.c_2.COMPLETED);
    };

    public a_2(Context context, AdmanRequest request) {
        this.context = context;
        this.request = request;
        dispatcher.subscribe(AdmanEvent.TYPE, this, 0);
        r(source);
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        switch (event.getType()) {
            case SUCCESS:
                handler.post(() -> {
                    inline = VASTInline.f(event.getAds()).get(0);
                    ready = true;
                    send(r3.b_2.c_2.READY);
                });
                break;
            case NONE:
                send(r3.b_2.c_2.NONE);
                break;
            case FAILED:
            case REQUEST_VERIFICATION_FAILED:
                send(r3.b_2.c_2.FAILED);
                break;
            default:
                break;
        }
    }

    private void send(r3.b_2.c_2 type) {
        handler.post(() -> {
            for (r3.b_2.b_3 listener : listeners) {
                listener.x(new r3.b_2(type));
            }
        });
    }

    @Override
    public void w() {
        source.load(new AdmanRequest[]{request});
    }

    @Override
    public void d() {
        if (playing) {
            return;
        }
        if (!ready) {
            send(r3.b_2.c_2.NONE);
            return;
        }
        ready = false;
        playing = true;
        tracker = new com.instreamatic.vast.a_2(inline);
        tracker.a(com.instreamatic.vast.model.a_2.impression);
        tracker.a(com.instreamatic.vast.model.a_2.start);
        send(r3.b_2.c_2.STARTED);
        handler.post(completion);
    }

    @Override
    public void a() {
        if (playing && !paused) {
            paused = true;
            handler.removeCallbacks(completion);
            tracker.a(com.instreamatic.vast.model.a_2.pause);
        }
    }

    @Override
    public void o() {
        if (paused) {
            paused = false;
            tracker.a(com.instreamatic.vast.model.a_2.resume);
            handler.post(completion);
        }
    }

    @Override
    public void N() {
        handler.removeCallbacks(completion);
        playing = false;
        paused = false;
    }

    @Override
    public boolean q() {
        return ready;
    }

    @Override
    public void b() {
        N();
        listeners.clear();
        h(source);
    }

    @Override
    public void r(Object module) {
        if (module instanceof Source) {
            ((Source) module).setAdman(this);
        }
    }

    @Override
    public void h(Object module) {
        if (module instanceof Source) {
            ((Source) module).setAdman(null);
        }
    }

    @Override
    public void i(r3.b_2.b_3 listener) {
        listeners.add(listener);
    }

    @Override
    public PendingIntentQueue g() {
        if (intents == null) {
            intents = new PendingIntentQueue(context);
        }
        return intents;
    }

    /** A new player on each call, tracking the current ad. */
    @Override
    public com.instreamatic.player.d_2 j() {
        return new VastPlaylistPlayer(context, null, null, false, inline == null ? null : new com.instreamatic.vast.a_2(inline), true, null, null, null);
    }

    @Override
    public VASTInline e() {
        return inline;
    }

    @Override
    public EventDispatcher H() {
        return dispatcher;
    }

    @Override
    public String J() {
        return "1.0";
    }

    @Override
    public String A() {
        return System.getProperty("adman.server", "http://localhost:8077/vast");
    }

    @Override
    public Context getContext() {
        return context;
    }
}
