/*
 * Builds a URL by appending query parameters to a base URL that may already carry a query. A
 * parameter set here is skipped when the base already names that key or when its value is null.
 * The rest are URL-encoded.
 */
package app.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    private String baseUrl;
    private Map<String, String> queryParams;

    public UrlBuilder(String url) {
        this.baseUrl = url;
        this.queryParams = new HashMap<>();
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        // Segments are split on ampersands and trimmed. Parsing stops at the first segment without
        // an equals sign, so an empty query gives an empty map.
        String[] split = query.split("&");
        for (String s : split) {
            int index = s.indexOf("=");
            if (index < 0) {
                break;
            }
            String key = s.substring(0, index).trim();
            String value = s.substring(index + 1).trim();
            params.put(key, value);
        }

        return params;
    }

    public void addParam(String key, Object val) {
        if (val == null) {
            queryParams.put(key, null);
        } else {
            queryParams.put(key, String.valueOf(val));
        }
    }

    @Override
    public String toString() {
        if (queryParams.isEmpty()) {
            return baseUrl;
        }

        int index = baseUrl.indexOf("?");
        String queryStr = index > -1 ? baseUrl.substring(index + 1) : "";
        Map<String, String> params = parseQuery(queryStr);
        // Append params to query string
        StringBuilder sb = new StringBuilder(baseUrl);
        char separator = index > -1 ? '&' : '?';
        for (String key : queryParams.keySet()) {
            if (params.containsKey(key) || queryParams.get(key) == null) {
                continue;
            }

            try {
                String keyUrl = URLEncoder.encode(key, "UTF-8");
                String valUrl = URLEncoder.encode(queryParams.get(key), "UTF-8");
                sb.append(separator);
                sb.append(keyUrl);
                sb.append('=');
                sb.append(valUrl);
                separator = '&';
            } catch (UnsupportedEncodingException e) {
                // Cannot be happen
            }
        }

        return sb.toString();
    }
}
