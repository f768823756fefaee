/*
 * Loads VAST ads for the ad manager from an array of requests, trying each in turn until one
 * yields inline ads, and reports the outcome as dispatcher events. load first checks a
 * FrequencyCap and a loading flag, then hands the requests to VastLoader, which builds each
 * request's URL and headers and downloads its VAST response. Results come back through one
 * callback: success stores the responses, marks the cap as received and dispatches SUCCESS, while
 * failure records a failed attempt and dispatches NONE or FAILED. The same cap backs hasValidAds,
 * which reports whether the last received ads are still inside their expiry window.
 */
package vast;

import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.AdManager;
import com.instreamatic.vast.VASTDownloader;
import com.instreamatic.vast.model.VASTAd;
import com.instreamatic.vast.model.VASTInline;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import core.AdmanEvent;
import core.Plugin;
import device.DeviceInfo;
import module.Source;
import app.network.ResponseCallback;
import response.VastResponse;

public class AdmanVastSource extends Source {
    private static final String tag = "Adman." + AdmanVastSource.class.getSimpleName();

    /**
     * Shared by load and hasValidAds; the load callbacks update it only through
     * FrequencyCap.applyResult.
     */
    private FrequencyCap frequencyCap;
    /**
     * Responses carried by the most recent finished load, successful or not; replaced on every
     * completion.
     */
    private List<VastResponse> responses;
    /**
     * Raised before a download starts and cleared in both callbacks, so a second load call while
     * one is in flight is dropped without any event.
     */
    private boolean loading;

    public AdmanVastSource() {
        frequencyCap = new FrequencyCap();
    }

    @Override
    public Plugin[] getPlugins() {
        return new Plugin[0];
    }

    @Override
    public String getId() {
        return "source";
    }

    /**
     * Example: with a 120 s receive interval taken from the ads' Expires, this turns false 120000
     * ms after the last success; a failed load clears the receive time, which makes it true again.
     */
    public boolean hasValidAds() {
        boolean verification = frequencyCap.isValid();
        if (!verification)
            frequencyCap.toString();

        return verification;
    }

    /**
     * Only a refusal by the cap dispatches REQUEST_VERIFICATION_FAILED, using the first request or
     * null for an empty array. An empty array that passes the checks reaches VastLoader and ends
     * as a FAILED event with no request.
     */
    public void load(final AdmanRequest[] requests) {
        boolean isAllowed = frequencyCap.canLoad();
        if (!loading && isAllowed) {
            loading = true;
            new VastLoader(getAdman()).load(requests, new ResponseCallback<LoadResult>() {
                @Override
                public void onError(Throwable exception) {
                    loading = false;
                    // The flag is cleared before dispatching so listeners reacting to the event
                    // can start another load; the cap records a failed attempt and forgets the
                    // last receive time.
                    FrequencyCap.applyResult(frequencyCap, true, null);

                    // NoInlineException must be tested before its superclass AdException; in the
                    // reverse order every no-inline result would be reported as FAILED instead of
                    // NONE with its parsed ads and data.
                    if (exception instanceof NoInlineException) {
                        NoInlineException noInlineException = (NoInlineException) exception;
                        responses = noInlineException.responses;
                        getAdman().getDispatcher().dispatch(new AdmanEvent(noInlineException.request, AdmanEvent.Type.NONE, noInlineException.ads, noInlineException.data));
                    } else if (exception instanceof AdException) {
                        AdException adException = (AdException) exception;
                        responses = adException.responses;
                        getAdman().getDispatcher().dispatch(new AdmanEvent(adException.request, AdmanEvent.Type.FAILED));
                    } else {
                        // Exception types other than AdException are rethrown unchecked from the
                        // callback rather than turned into an event.
                        throw new RuntimeException("Unsupported exception", exception);
                    }
                }

                @Override
                public void onSuccess(LoadResult loadResult) {
                    loading = false;
                    responses = loadResult.responses;
                    // A success resets the failure count and derives the receive interval from the
                    // ads' Expires extensions.
                    FrequencyCap.applyResult(frequencyCap, false, loadResult.ads);
                    getAdman().getDispatcher().dispatch(new AdmanEvent(loadResult.request, AdmanEvent.Type.SUCCESS, loadResult.ads, loadResult.data));
                }
            });
        } else {
            String.format("loading: %b, isAllowed: %b, verification: %s", loading, isAllowed, frequencyCap.toString());
            if (!isAllowed)
                getAdman().getDispatcher().dispatch(new AdmanEvent(requests.length > 0 ? requests[0] : null, AdmanEvent.Type.REQUEST_VERIFICATION_FAILED));
        }
    }

    /**
     * Payload of a successful load: the request that produced inline ads, every parsed ad, the raw
     * response bytes and the responses list.
     */
    private static class LoadResult {
        public final AdmanRequest request;
        public final List<VASTAd> ads;
        public final byte[] data;
        public final List<VastResponse> responses;

        public LoadResult(AdmanRequest request, List<VASTAd> ads, byte[] data, List<VastResponse> responses) {
            this.request = request;
            this.ads = ads;
            this.data = data;
            this.responses = responses;
        }
    }

    /**
     * Failure carrying the request being tried when loading gave up, plus any parsed payload; the
     * two-argument form leaves the payload null.
     */
    private static class AdException extends Exception {
        public final AdmanRequest request;
        public final List<VASTAd> ads;
        public final byte[] data;
        public final List<VastResponse> responses;

        public AdException(AdmanRequest request, List<VASTAd> ads, byte[] data, List<VastResponse> responses, Throwable inner) {
            this.request = request;
            this.ads = ads;
            this.data = data;
            this.responses = responses;
        }

        public AdException(AdmanRequest request, Throwable e) {
            this(request, null, null, null, e);
        }
    }

    /**
     * Signals a response that parsed but held no inline ad, keeping its ads and data so the NONE
     * event can pass them on.
     */
    private static class NoInlineException extends AdException {
        public NoInlineException(AdmanRequest request, List<VASTAd> ads, byte[] data, List<VastResponse> responses) {
            super(request, ads, data, responses, null);
        }
    }

    /**
     * Downloads VAST for a list of requests one after another, using the download method inherited
     * from VASTDownloader.
     */
    private static class VastLoader extends VASTDownloader {
        private final AdManager adman;

        public VastLoader(AdManager adman) {
            this.adman = adman;
        }

        private Map<String, String> buildHeaders() {
            Map<String, String> map = new HashMap<>();
            // The Referer header carries the host app's package name.
            map.put("Referer", adman.getContext().getPackageName());
            return map;
        }

        /**
         * Example: a default locale of en_US is sent as lang=en-US; audio_output and network_type
         * are left out when DeviceInfo reports NONE.
         */
        private String buildRequestUrl(AdmanRequest request) {
            Map<String, String> map = new HashMap<>();
            map.put("version", adman.getVersion());
            map.put("lang", Locale.getDefault().toString().replace("_", "-"));

            DeviceInfo.AudioOutput audioOutput = DeviceInfo.getAudioOutput(adman.getContext());
            if (audioOutput != DeviceInfo.AudioOutput.NONE)
                map.put("audio_output", audioOutput.value);

            DeviceInfo.NetworkType networkType = DeviceInfo.getNetworkType(adman.getContext());
            if (networkType != DeviceInfo.NetworkType.NONE)
                map.put("network_type", networkType.value);

            // A LOAD event with the parameter map is dispatched for each attempted request, before
            // its URL is built.
            adman.getDispatcher().dispatch(new AdmanEvent(request, AdmanEvent.Type.LOAD, map));
            return request.getUrl(adman.getServerUrl(), map);
        }

        public void load(final AdmanRequest[] requests, final ResponseCallback<LoadResult> callback) {
            // An empty array fails at once with no request attached, because loadFrom reads
            // requests[index] without a bounds check.
            if (requests.length == 0) {
                callback.onError(new AdException(null, new ArrayIndexOutOfBoundsException()));
            } else {
                loadFrom(0, requests, callback);
            }
        }

        /**
         * Tries requests[index] and, on any failure, recurses to the next index; only the last
         * request's failure reaches the caller.
         */
        private void loadFrom(final int index, final AdmanRequest[] requests, final ResponseCallback<LoadResult> callback) {
            final AdmanRequest request = requests[index];
            String adUrl = buildRequestUrl(request);
            new StringBuilder().append("request: ").append(adUrl);

            download(adUrl, buildHeaders(), new ResponseCallback<VastResponse>() {
                @Override
                public void onError(Throwable exception) {
                    new StringBuilder().append("onFail: ").append(exception.getLocalizedMessage());
                    exception.printStackTrace();

                    // Fall back to the next request, if there is one
                    if (index < requests.length - 1) {
                        loadFrom(index + 1, requests, callback);
                    } else {
                        // Errors are wrapped so the caller receives an AdException tied to the
                        // last request; a NoInlineException passes through unchanged.
                        callback.onError(!(exception instanceof AdException) ? new AdException(request, exception) : exception);
                    }
                }

                @Override
                public void onSuccess(VastResponse response) {
                    new StringBuilder().append("response: ").append(response);
                    new StringBuilder().append("onSuccess: ").append(response);

                    // A response counts as a success only if it holds at least one inline ad;
                    // otherwise it goes through onError. With three requests, if the first returns
                    // no inline ad the second is tried next, and if all fail the last one's
                    // exception is reported.
                    List<VASTInline> inlines = VASTInline.filter(response.ads);
                    if (inlines == null || inlines.size() == 0) {
                        onError(new NoInlineException(request, response.ads, response.data, loadedResponses));
                    } else {
                        callback.onSuccess(new LoadResult(request, response.ads, response.data, loadedResponses));
                    }
                }
            });
        }
    }
}
