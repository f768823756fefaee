// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad manager.
package com.instreamatic.adman;

import android.content.Context;

import com.instreamatic.core.EventDispatcher;
import com.instreamatic.player.PlaylistPlayer;
import com.instreamatic.vast.model.VASTInline;

import adman.core.PendingIntentQueue;

/**
 * The ad manager: loads an ad, plays it, and reports to its listeners (AdEvent events).
 */
public interface AdManager {
    /** Loads an ad; READY, NONE or FAILED follows. */
    void w();

    /** Plays the ready ad: STARTED, then COMPLETED; NONE when no ad is ready. */
    void d();

    /** Pauses the playing ad. */
    void a();

    /** Resumes a paused ad. */
    void o();

    /** Stops the playing ad. */
    void N();

    /** An ad is ready to play. */
    boolean q();

    /** Stops and lets go of listeners and modules. */
    void b();

    /** Binds a module; a module.Source gets this manager through setAdman. */
    void r(Object module);

    /** Unbinds a module. */
    void h(Object module);

    void i(AdEvent.Listener listener);

    /** The queue that holds the ad's intents while the app can't show them. */
    PendingIntentQueue g();

    /** A player for the ad's video media. */
    PlaylistPlayer j();

    /** The inline ad loaded or playing, or null. */
    VASTInline e();

    EventDispatcher H();

    /** The SDK version. */
    String J();

    /** The ad server URL. */
    String A();

    Context getContext();
}
