// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad server regions.
package com.instreamatic.adman;

/**
 * The region whose ad server serves the requests.
 */
public enum Region {
    f
}
