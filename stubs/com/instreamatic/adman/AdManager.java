// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad manager.
package com.instreamatic.adman;

import android.content.Context;

import com.instreamatic.core.EventDispatcher;
import com.instreamatic.player.PlaylistPlayer;
import com.instreamatic.vast.model.VASTInline;

import adman.core.PendingIntentQueue;

/**
 * The ad manager: loads an ad, plays it, and reports AdEvents to its listeners.
 */
public interface AdManager {
    /** Loads an ad; READY, NONE or FAILED follows. */
    void load();

    /** Plays the ready ad: STARTED, then COMPLETED; NONE when no ad is ready. */
    void play();

    /** Pauses the playing ad. */
    void pause();

    /** Resumes a paused ad. */
    void resume();

    /** Stops the playing ad. */
    void stop();

    /** An ad is ready to play. */
    boolean isReady();

    /** Stops and lets go of listeners and modules. */
    void release();

    /** Binds a module; a module.Source gets this manager through setAdman. */
    void bind(Object module);

    /** Unbinds a module. */
    void unbind(Object module);

    void addListener(AdEvent.Listener listener);

    /** The queue that holds the ad's intents while the app can't show them. */
    PendingIntentQueue getIntentQueue();

    /** A player for the ad's video media. */
    PlaylistPlayer createPlayer();

    /** The inline ad loaded or playing, or null. */
    VASTInline getInline();

    EventDispatcher getDispatcher();

    /** The SDK version. */
    String getVersion();

    /** The ad server URL. */
    String getServerUrl();

    Context getContext();
}
