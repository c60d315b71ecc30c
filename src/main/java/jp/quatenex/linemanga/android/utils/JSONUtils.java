package jp.quatenex.linemanga.android.utils;

import org.json.JSONObject;

/**
 * Reads a value of a JSON object, with a default when the key is missing or null.
 */
public class JSONUtils {

    /**
     * @return the value as a string, null when the key is missing or null
     */
    public static String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key);
    }

    public static double getDouble(JSONObject json, String key) {
        return json == null ? 0 : json.optDouble(key, 0);
    }
}
