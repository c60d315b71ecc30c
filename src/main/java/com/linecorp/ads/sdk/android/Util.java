/*
 * Static helpers for the SDK: AES encryption with Base64 text, wrappers around a named private
 * SharedPreferences file, a connectivity check, and conversions between maps and query strings or
 * JSON. It also gives the current Unix time, null-or-empty string tests and hex digests. The
 * methods keep no state and call one another only for the isEmpty and isSet checks. Many report
 * bad input by returning an empty string, an empty map, false or null rather than throwing.
 */
package com.linecorp.ads.sdk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    public static void debug(boolean debug, String string) {
    }

    /**
     * Decrypt the message with the given key.
     */
    public static String decrypt(String key, String message) {

        if (Util.isEmpty(key) || Util.isEmpty(message))
            return "";

        try {
            // The UTF-8 bytes of key are the AES key itself, so they must be 16, 24 or 32 bytes
            // long. Any other length, bad Base64, a wrong key or bad padding throws and comes back
            // as "", the same as empty input.
            byte[] raw = key.getBytes("UTF-8");

            // Flag 0 is Base64.DEFAULT, the same flag encrypt uses when it writes.
            byte[] encryptedD = Base64.decode(message.getBytes("UTF-8"), 0);
            IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] decryptedD = cipher.doFinal(encryptedD);

            return new String(decryptedD);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encrypt the message with the given key.
     */
    public static String encrypt(String key, String message) {

        if (Util.isEmpty(key) || Util.isEmpty(message))
            return "";

        try {
            // The key length rule of decrypt applies here too; a failure returns "".
            byte[] raw = key.getBytes("UTF-8");

            byte[] src = message.getBytes("UTF-8");
            IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // PKCS5 padding always adds 1 to 16 bytes, up to whole 16-byte blocks: "hello" (5
            // bytes) becomes 16 bytes, and a 16-byte message becomes 32.
            byte[] encrypted = cipher.doFinal(src);

            // The DEFAULT flag writes standard Base64 with a line break every 76 characters and a
            // trailing newline; 16 cipher bytes give 24 characters before that newline.
            return Base64.encodeToString(encrypted, 0);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Snapshot of the given preference.
     */
    public static Map<String, ?> getPref(Context context, String prefName) {

        // No argument checks here: a null context throws. Callers must not change the returned
        // map, which comes straight from getAll.
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        return pref.getAll();
    }


    /**
     * Dump the given preference.
     */
    public static boolean debugPref(Context context, String prefName) {

        // Returns false only for a null context or an empty name; otherwise true.
        if (context == null)
            return false;
        if (isEmpty(prefName))
            return false;

        Map<String, ?> prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getAll();

        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            String.format("getPref:%s=%s", entry.getKey(), entry.getValue());
        }

        return true;
    }

    /**
     * Set a single pref.
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean setOnePref(Context context, String prefName, String key, String value) {

        if (context == null)
            return false;
        if (isEmpty(prefName))
            return false;
        if (isEmpty(key))
            return false;
        // An empty value is refused, so "" can never be stored this way; removePref deletes a key
        // instead.
        if (isEmpty(value))
            return false;

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously and its boolean is not passed on; true here only means the
        // arguments passed the checks.
        editor.commit();

        return true;
    }

    /**
     * Set a set of prefs.
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean setPref(Context context, String prefName, Map<String, String> map) {

        if (context == null)
            return false;
        if (isEmpty(prefName))
            return false;
        // A null map throws here; an empty map returns false without touching the file.
        if (map.isEmpty())
            return false;

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys absent from map keep their stored values; a null value makes putString remove
            // that key.
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();

        return true;
    }

    /**
     * Clear a preference.
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean clearPref(Context context, String prefName) {

        if (context == null)
            return false;
        if (isEmpty(prefName))
            return false;

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // clear drops every key in the file named prefName, whatever code wrote it.
        editor.clear();
        editor.commit();

        return true;
    }

    /**
     * Get all the prefs.
     *
     * @return the map data of SharedPreferences.
     */
    public static Map<String, String> getAllPref(Context context, String prefName) {

        Map<String, String> map = new HashMap<String, String>();

        if (context == null)
            return map;
        if (isEmpty(prefName))
            return map;

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Each stored value is cast to String, so a key saved elsewhere with putInt or putBoolean
        // throws ClassCastException.
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {

            String key = entry.getKey();
            String value = (String) entry.getValue();

            map.put(key, value);
        }

        return map;
    }

    /**
     * Get one pref value.
     */
    public static String getOnePref(Context context, String prefName, String key) {

        if (context == null)
            return "";
        if (isEmpty(prefName))
            return "";
        if (isEmpty(key))
            return "";

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // A missing key yields "", as do a null context and an empty name or key; a non-string
        // stored value throws ClassCastException.
        return pref.getString(key, "");
    }

    /**
     * Remove a single preference.
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean removePref(Context context, String prefName, String key) {

        if (context == null)
            return false;
        if (isEmpty(prefName))
            return false;
        if (isEmpty(key))
            return false;

        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Removing an absent key changes nothing, and the method still returns true.
        editor.remove(key);
        editor.commit();

        return true;
    }

    /**
     * Check the network state.
     *
     * @return true if connected.
     */
    public static boolean getNetworkInfo(Context context) {

        ConnectivityManager conn_mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = conn_mgr.getActiveNetworkInfo();

        // getActiveNetworkInfo is null when there is no default network. A connection still coming
        // up counts as connected and returns true.
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Convert the map data into query string.
     */
    public static String mapToQuery(Map<String, String> params) {

        // Pairs follow the map's iteration order, and URLEncodedUtils form-encodes names and
        // values in UTF-8. For example, q="a b" then n="1" gives "q=a+b&n=1". An empty map gives
        // "" and a null map throws.
        if (!params.isEmpty()) {
            // Add parameters.
            List<NameValuePair> paramList = new LinkedList<NameValuePair>();
            for (String key : params.keySet()) {
                paramList.add(new BasicNameValuePair(
                        key,
                        params.get(key)));
            }

            return URLEncodedUtils.format(paramList, "utf-8");
        }

        return "";
    }

    /**
     * Convert the query string into Map data.
     */
    public static Map<String, String> queryToMap(String query) {

        Map<String, String> map = new HashMap<String, String>();

        if (!Util.isEmpty(query)) {
            try {
                // Splits at '&', then each piece only at its first '=': "a=b=c&flag&x=%41" gives
                // a="b=c", flag="" and x="A". '+' decodes to a space and a repeated key keeps its
                // last value. An empty piece, as in "a&&b", adds key "" with value "".
                String[] pairs = query.split("&");

                for (String pair : pairs) {
                    String[] param = pair.split("=", 2);
                    String key = URLDecoder.decode(param[0], "UTF-8");
                    String value = param.length > 1 ? URLDecoder.decode(param[1], "UTF-8") : "";
                    map.put(key, value);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Convert the Map data to JSON string.
     */
    public static String mapToJson(Map<String, String> map) {

        String json = null;

        // An empty map yields null, not "{}". A null value makes JSONObject.put drop that key, so
        // a=1, b=null gives {"a":"1"}. A null key throws JSONException, which is caught, and the
        // result stays null.
        if (!map.isEmpty()) {
            JSONObject jsonObject = new JSONObject();

            try {
                for (String key : map.keySet()) {
                    jsonObject.put(key, map.get(key));
                }
                json = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Convert the JSON string to Map data.
     */
    public static Map<String, String> jsonToMap(String json) {

        Map<String, String> map = new HashMap<String, String>();

        if (!Util.isEmpty(json)) {
            try {
                // Text that is not a JSON object, such as an array or malformed input, throws here
                // and the map is returned empty.
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString coerces non-string values, so 5 becomes "5" and a nested object
                    // becomes its JSON text.
                    String value = jsonObject.getString(key);

                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Get the seconds elapsed since the Unix epoch.
     */
    public static String getUnixTime() {
        // Integer division drops the milliseconds, so 1500 ms gives "1".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * @return defaultValue if the value is null or empty. Otherwise, return the value as it is.
     */
    public static String getStringOrDefault(String value, String defaultValue) {
        if (isSet(value))
            return value;
        else
            return defaultValue;
    }

    /**
     * Null or empty check.
     *
     * @return false if the value is null or empty. Otherwise, return true.
     */
    public static boolean isSet(String value) {

        return (value != null && value.length() > 0);
    }

    /**
     * Null or empty check.
     *
     * @return true if the value is null or empty. Otherwise, return false.
     */
    public static boolean isEmpty(String value) {

        return (value == null || value.length() == 0);
    }

    /**
     * Lowercase HEX string of the SHA-256 hash of the plain text.
     * The key only has to be non-empty; it is not part of the hash.
     */
    public static String sha256(String key, String plainText) {

        if (Util.isEmpty(key))
            return "";
        if (Util.isEmpty(plainText))
            return "";

        MessageDigest mdEnc = null;

        try {
            mdEnc = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        assert mdEnc != null;
        // getBytes() uses the platform default charset, so non-ASCII text hashes by that encoding.
        mdEnc.update(plainText.getBytes());
        byte[] hash = mdEnc.digest();

        StringBuilder builder = new StringBuilder();
        for (byte b : hash) {
            // Each of the 32 digest bytes becomes two hex digits. Masking with 0xff turns negative
            // bytes positive, and a single digit such as 0x0a ("a") gets a leading zero, giving 64
            // characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1)
                builder.append('0').append(hex);
            else
                builder.append(hex);
        }

        return builder.toString();
    }

    /**
     * Uppercase HEX string of the MD5 hash of the plain text.
     * The key only has to be non-empty; it is not part of the hash.
     */
    public static String md5(String key, String plainText) {

        if (Util.isEmpty(key))
            return "";
        if (Util.isEmpty(plainText))
            return "";

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        assert md != null;
        md.reset();
        byte[] messageDigest = md.digest(plainText.getBytes());
        // Signum 1 reads the 16 digest bytes as a non-negative number. The format becomes "%032X",
        // so leading zero bytes stay as zeros and the result is always 32 uppercase hex digits.
        BigInteger number = new BigInteger(1, messageDigest);

        return String.format("%0" + (messageDigest.length * 2) + 'X', number);
    }
}
