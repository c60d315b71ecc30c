package jp.quatenex.toybox.util.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * HTTP 유틸리티.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    public static boolean isHttps(String url) {
        return url.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * True for an IPv4 literal such as 10.0.0.1 or an IPv6 literal, which holds ':'.
     */
    public static boolean isIpAddress(String host) {
        return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * Consumes the body so that its connection goes back to the pool. Null and failures are
     * ignored.
     */
    public static void release(HttpResponse response) {
        if (response == null) {
            return;
        }
        HttpEntity entity = response.getEntity();
        try {
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
            // ignore.
        }
    }
}
