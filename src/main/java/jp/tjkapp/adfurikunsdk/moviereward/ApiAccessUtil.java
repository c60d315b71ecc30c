/*
 * Builds GET requests to the ad server and sends them on the calling thread, waiting for the
 * reply. The rec methods hand get fixed name/value pairs for one kind of record, and get adds
 * those whose value is not null, then every custom param, as query parameters. It opens the
 * connection with 10-second connect and read timeouts and returns the body as UTF-8 text. A status
 * other than 200, or any IOException, gives null instead.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Calls to the Adfurikun server: the slot's settings, and the records of impressions, clicks,
 * finished plays and events. The setting linemanga.ad.url points it elsewhere.
 */
class ApiAccessUtil {

    /**
     * The system property is read again on every request, so changing it at run time moves the
     * next call; its value needs a trailing slash, because the fixed segment is appended with no
     * separator.
     */
    static String baseUrl() {
        return System.getProperty("linemanga.ad.url", "https://adfurikun.example/") + "adfurikun/";
    }

    static void recImpression(String appId, String userAdId, String deviceId, String extra, Map<String, String> customParams) {
        get("impression", customParams, "app_id", appId, "user_ad_id", userAdId, "device_id", deviceId, "extra", extra);
    }

    static void recFinished(String appId, String userAdId, String deviceId, Map<String, String> customParams) {
        get("finish", customParams, "app_id", appId, "user_ad_id", userAdId, "device_id", deviceId);
    }

    static void recClick(String appId, String userAdId, String deviceId, Map<String, String> customParams) {
        get("click", customParams, "app_id", appId, "user_ad_id", userAdId, "device_id", deviceId);
    }

    /**
     * GETs the path with the name/value pairs and the custom params as its query; the body, or null
     * when the call fails.
     */
    static String get(String path, Map<String, String> customParams, String... pairs) {
        Uri.Builder uri = Uri.parse(baseUrl() + path).buildUpon();
        // pairs is read as name, value, name, value; the i + 1 bound skips an odd trailing name,
        // so five items give two pairs.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A null value drops its whole pair, so recImpression with a null extra sends no extra
            // parameter at all.
            if (pairs[i + 1] != null) {
                uri.appendQueryParameter(pairs[i], pairs[i + 1]);
            }
        }
        if (customParams != null) {
            for (Map.Entry<String, String> param : customParams.entrySet()) {
                // The prefix keeps custom keys apart from the fixed names, so a key "app_id" goes
                // out as custom_app_id and cannot replace the real one.
                uri.appendQueryParameter("custom_" + param.getKey(), param.getValue());
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Every other status, even another 2xx, is treated like a failure; the finally block
            // still disconnects.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            // Only IOException is caught here; the message shows only when debug logging is on.
            LogUtil.debug_e("adfurikun", path + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
