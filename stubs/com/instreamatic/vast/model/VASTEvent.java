// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its tracking event names.
package com.instreamatic.vast.model;

/**
 * The player events that an ad tracks.
 */
public enum VASTEvent {
    impression,
    start,
    pause,
    resume,
    error,
    complete
}
