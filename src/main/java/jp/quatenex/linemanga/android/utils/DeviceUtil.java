package jp.quatenex.linemanga.android.utils;

import android.os.Build;

import java.util.Locale;

/**
 * The device, OS and language, as sent to the server.
 */
public class DeviceUtil {

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @return the device name sent at login, e.g. "Google Pixel(Android 14)"
     */
    public static String getDeviceInfo() {
        return getDeviceName() + "(" + getOsName() + " " + getOsVersion() + ")";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
