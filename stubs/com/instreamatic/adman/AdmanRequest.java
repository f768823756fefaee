// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its ad request.
package com.instreamatic.adman;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The site, region and ad type of an ad request; getUrl gives its URL on an ad server.
 */
public class AdmanRequest {
    public final int siteId;
    public final Region region;
    public final Type type;

    private AdmanRequest(int siteId, Region region, Type type) {
        this.siteId = siteId;
        this.region = region;
        this.type = type;
    }

    /** baseUrl with site_id, type and the given parameters as its query. */
    public String getUrl(String baseUrl, Map<String, String> params) {
        Map<String, String> query = new TreeMap<>(params);
        query.put("site_id", String.valueOf(siteId));
        query.put("type", type.name().toLowerCase());
        StringBuilder url = new StringBuilder(baseUrl);
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private int siteId;
        private Region region = Region.f;
        private Type type = Type.VOICE;

        public Builder setSiteId(int siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(siteId, region, type);
        }
    }
}
