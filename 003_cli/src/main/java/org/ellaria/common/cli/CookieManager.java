package org.ellaria.common.cli;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies a server has set for one client, sent back with each of its requests.
 */
public class CookieManager {

    /**
     * Insertion order is kept, so cookies go out in the order first received.
     */
    protected final Map<String, String> cookies = new LinkedHashMap<>();

    /**
     * The live map; changes to it affect later requests.
     */
    public Map<String, String> getCookies() {
        return cookies;
    }

    /** Keeps the cookies of a response's Set-Cookie headers. */
    public void storeCookies(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            for (String header : entry.getValue()) {
                // Only name=value before the first ';' is kept; Path, Expires and other attributes
                // are dropped.
                String pair = header.split(";", 2)[0];
                int pos = pair.indexOf('=');
                // A cookie with no name (pos 0) or no '=' is skipped; a repeated name replaces the
                // value but keeps its place.
                if (pos > 0) {
                    cookies.put(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
                }
            }
        }
    }

    /** Adds the Cookie header to a request. */
    public void setCookies(HttpURLConnection connection) {
        if (!cookies.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                // Pairs are joined with "; " into one Cookie header.
                builder.append(builder.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
            }
            connection.setRequestProperty("Cookie", builder.toString());
        }
    }

    public void clear() {
        cookies.clear();
    }
}
