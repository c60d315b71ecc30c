/*
 * Collects identifiers and device, app, locale and cellular network facts as strings, from system
 * services, Build fields and the default Locale. Only the device id keeps state, in a private
 * preferences file. The client id is derived from the device id and the package name. The session
 * and terminal ids are new random values on every call.
 */
package com.linecorp.trackingservice.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Device, app and network facts for the tracking payloads.
 */
public class DeviceUtils {
    private static final String PREFS = "TrackingService";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized so that two first calls in one process cannot each create and
        // store a different id.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so later calls in the process read the same id.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The device id as seen by this app: the same for a package and device id.
     */
    public static String getClientId(Context context, String deviceId) {
        if (deviceId == null) {
            return null;
        }
        // This is a name-based (MD5) UUID, so the same package and device id always give the same
        // client id, while another app on the same device gets a different one. getBytes uses the
        // platform default charset.
        return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + deviceId).getBytes()).toString();
    }

    public static String createSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Unlike the device id, this value is not stored, so each call returns a different id.
     */
    public static String getTerminalId() {
        return UUID.randomUUID().toString();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as not
        // connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAppName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            // Any failure, such as the package not being found, returns null instead of throwing.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPlatformName() {
        return "Android";
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModuleVersion() {
        return "1.0";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The operator string is the country code followed by the network code. For example, "12345"
     * gives country "123" and network "45".
     */
    public static String getMobileCountryCode(Context context) {
        String operator = networkOperator(context);
        // A string shorter than three characters, including the empty string used when there is no
        // operator, gives null.
        return operator.length() >= 3 ? operator.substring(0, 3) : null;
    }

    public static String getMobileNetworkCode(Context context) {
        String operator = networkOperator(context);
        // Exactly three characters gives null, because no network code follows the country code.
        return operator.length() > 3 ? operator.substring(3) : null;
    }

    private static String networkOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service or a null operator becomes "", so both callers can test
        // length without checking for null.
        String operator = manager == null ? null : manager.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
