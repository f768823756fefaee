// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad types.
package com.instreamatic.adman;

public enum Type {
    VOICE
}
