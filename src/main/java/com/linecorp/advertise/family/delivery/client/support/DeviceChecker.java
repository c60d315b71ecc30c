/*
 * Reports whether the device is a Samsung phone whose model name contains SM-G355 or SM-G800. The
 * manufacturer must equal the lowercase string exactly, and an empty model never matches.
 */
package com.linecorp.advertise.family.delivery.client.support;

import android.os.Build;
import android.text.TextUtils;

public class DeviceChecker {

    private static String manufacturer = "samsung";
    private static String modelG355 = "SM-G355";
    private static String modelG800 = "SM-G800";

    // Samsung SM-G355 / SM-G800 models
    public static boolean isSamsungLegacyModel() {
        return manufacturer.equals(Build.MANUFACTURER) 
                && !TextUtils.isEmpty(Build.MODEL)
                && (Build.MODEL.contains(modelG355) || Build.MODEL.contains(modelG800));
    }
}
