package jp.quatenex.linemanga.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a value of a JSON object, with a default when the key is missing or null; a value of
 * another type throws JSONException.
 */
public class JSONUtils {

    private static boolean has(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    /**
     * @return the value as a string, null when the key is missing or null
     */
    public static String getString(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getString(key) : null;
    }

    public static int getInt(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getInt(key) : 0;
    }

    public static boolean getBoolean(JSONObject json, String key) throws JSONException {
        return has(json, key) && json.getBoolean(key);
    }

    public static double getDouble(JSONObject json, String key) throws JSONException {
        return has(json, key) ? json.getDouble(key) : 0;
    }
}
