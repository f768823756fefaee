// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad manager.
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.instreamatic.core.EventDispatcher;
import com.instreamatic.player.PlaylistPlayer;
import com.instreamatic.vast.VASTTracker;
import com.instreamatic.vast.model.VASTEvent;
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
public class AdManagerImpl implements AdManager, AdmanEvent.Listener {
    private final Context context;
    private final AdmanRequest request;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventDispatcher dispatcher = new EventDispatcher();
    private final List<AdEvent.Listener> listeners = new CopyOnWriteArrayList<>();
    private final AdmanVastSource source = new AdmanVastSource();
    private PendingIntentQueue intents;
    private VASTInline inline;
    private VASTTracker tracker;
    private boolean ready;
    private boolean playing;
    private boolean paused;
    private final Runnable completion = () -> {
        playing = false;
        tracker.track(VASTEvent.complete);
        send(AdEvent.Type.COMPLETED);
    };

    public AdManagerImpl(Context context, AdmanRequest request) {
        this.context = context;
        this.request = request;
        dispatcher.subscribe(AdmanEvent.TYPE, this, 0);
        bind(source);
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        switch (event.getType()) {
            case SUCCESS:
                handler.post(() -> {
                    inline = VASTInline.filter(event.getAds()).get(0);
                    ready = true;
                    send(AdEvent.Type.READY);
                });
                break;
            case NONE:
                send(AdEvent.Type.NONE);
                break;
            case FAILED:
            case REQUEST_VERIFICATION_FAILED:
                send(AdEvent.Type.FAILED);
                break;
            default:
                break;
        }
    }

    private void send(AdEvent.Type type) {
        handler.post(() -> {
            for (AdEvent.Listener listener : listeners) {
                listener.onAdEvent(new AdEvent(type));
            }
        });
    }

    @Override
    public void load() {
        source.load(new AdmanRequest[]{request});
    }

    @Override
    public void play() {
        if (playing) {
            return;
        }
        if (!ready) {
            send(AdEvent.Type.NONE);
            return;
        }
        ready = false;
        playing = true;
        tracker = new VASTTracker(inline);
        tracker.track(VASTEvent.impression);
        tracker.track(VASTEvent.start);
        send(AdEvent.Type.STARTED);
        handler.post(completion);
    }

    @Override
    public void pause() {
        if (playing && !paused) {
            paused = true;
            handler.removeCallbacks(completion);
            tracker.track(VASTEvent.pause);
        }
    }

    @Override
    public void resume() {
        if (paused) {
            paused = false;
            tracker.track(VASTEvent.resume);
            handler.post(completion);
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacks(completion);
        playing = false;
        paused = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        unbind(source);
    }

    @Override
    public void bind(Object module) {
        if (module instanceof Source) {
            ((Source) module).setAdman(this);
        }
    }

    @Override
    public void unbind(Object module) {
        if (module instanceof Source) {
            ((Source) module).setAdman(null);
        }
    }

    @Override
    public void addListener(AdEvent.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public PendingIntentQueue getIntentQueue() {
        if (intents == null) {
            intents = new PendingIntentQueue(context);
        }
        return intents;
    }

    /** A new player on each call, tracking the current ad. */
    @Override
    public PlaylistPlayer createPlayer() {
        return new VastPlaylistPlayer(context, null, null, false, inline == null ? null : new VASTTracker(inline), true, null, null, null);
    }

    @Override
    public VASTInline getInline() {
        return inline;
    }

    @Override
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getServerUrl() {
        return System.getProperty("adman.server", "http://localhost:8077/vast");
    }

    @Override
    public Context getContext() {
        return context;
    }
}
