// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its voice-response module.
package com.instreamatic.adman;

import android.content.Context;

import core.Plugin;
import module.Source;

/**
 * The module that lets an ad manager take voice responses; here it only binds.
 */
public class VoiceModule extends Source {

    public VoiceModule(Context context) {
    }

    @Override
    public Plugin[] getPlugins() {
        return new Plugin[0];
    }

    @Override
    public String getId() {
        return "voice";
    }
}
