// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad server regions.
package q3;

/**
 * The region whose ad server serves the requests.
 */
public enum c_2 {
    f
}
