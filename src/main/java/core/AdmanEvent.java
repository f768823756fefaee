/*
 * Event that reports an ad request's load progress on the dispatcher. Each constructor fills only
 * the fields its kind uses and leaves the rest null. TYPE hands every instance to onAdmanEvent of
 * listeners subscribed to it.
 */
package core;

import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.vast.model.VASTAd;

import java.util.List;
import java.util.Map;

import events.Event;
import events.EventListener;
import events.EventType;

/**
 * Progress of an ad load for one request: LOAD (with its query parameters) per try, then SUCCESS
 * or NONE (with the ads and raw data), FAILED, or REQUEST_VERIFICATION_FAILED.
 */
public class AdmanEvent extends Event<AdmanEvent.Type, AdmanEvent.Listener> {
    /**
     * Single shared type key; subscribers register against this instance.
     */
    public static final EventType<Type, AdmanEvent, Listener> TYPE = new EventType<Type, AdmanEvent, Listener>("adman") {
        @Override
        public void dispatch(AdmanEvent event, Listener listener) {
            listener.onAdmanEvent(event);
        }
    };

    /**
     * The request this event belongs to, so listeners can tell concurrent loads apart.
     */
    private final AdmanRequest request;
    /**
     * Set only through the ads-and-data constructor, null otherwise.
     */
    private final List<VASTAd> ads;
    private final byte[] data;
    /**
     * Set only through the params constructor, null otherwise.
     */
    private final Map<String, String> params;

    /**
     * For kinds that carry nothing besides the request, such as FAILED.
     */
    public AdmanEvent(AdmanRequest request, Type type) {
        this(request, type, null, null, null);
    }

    /**
     * For outcomes with results: the parsed ads and the raw bytes they came from.
     */
    public AdmanEvent(AdmanRequest request, Type type, List<VASTAd> ads, byte[] data) {
        this(request, type, ads, data, null);
    }

    /**
     * For LOAD, with the query parameters of that try.
     */
    public AdmanEvent(AdmanRequest request, Type type, Map<String, String> params) {
        this(request, type, null, null, params);
    }

    /**
     * Every public constructor delegates here, passing null for the fields its kind does not use.
     */
    private AdmanEvent(AdmanRequest request, Type type, List<VASTAd> ads, byte[] data, Map<String, String> params) {
        super(type);
        this.request = request;
        this.ads = ads;
        this.data = data;
        this.params = params;
    }

    public AdmanRequest getRequest() {
        return request;
    }

    public List<VASTAd> getAds() {
        return ads;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public EventType<Type, AdmanEvent, Listener> getEventType() {
        return TYPE;
    }

    public enum Type {
        LOAD,
        SUCCESS,
        NONE,
        FAILED,
        REQUEST_VERIFICATION_FAILED
    }

    public interface Listener extends EventListener {
        void onAdmanEvent(AdmanEvent event);
    }
}
