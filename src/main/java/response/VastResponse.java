package response;

import com.instreamatic.vast.model.VASTAd;

import java.util.List;

/**
 * One loaded VAST document: its ads and the raw bytes they were read from.
 */
public class VastResponse {
    public final List<VASTAd> ads;
    /**
     * The array is kept as passed, not copied, so changes the caller makes show here.
     */
    public final byte[] data;

    public VastResponse(List<VASTAd> ads, byte[] data) {
        this.ads = ads;
        this.data = data;
    }
}
