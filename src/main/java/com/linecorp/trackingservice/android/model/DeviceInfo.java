/*
 * Snapshots app, platform, locale, carrier and hardware details once at construction through
 * DeviceUtils and exposes them as short-keyed string maps. toMap gives all eleven fields and is
 * what Logger merges at the front of each upload body, while toSimpleMap gives a four-field
 * subset. The fields are final, so a locale or carrier change after construction is not reflected.
 */
package com.linecorp.trackingservice.android.model;

import android.content.Context;

import com.linecorp.trackingservice.android.util.DeviceUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfo {

    public final String appName;
    public final String appVersion;
    public final String platformName;
    public final String platformVersion;
    public final String moduleVersion;
    public final String language;
    public final String countryCode;
    public final String mobileCountryCode;
    public final String mobileNetworkCode;
    public final String model;
    public final String brand;

    /**
     * A null context is rejected up front because the app and carrier lookups take it.
     */
    public DeviceInfo(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        this.appName = DeviceUtils.getAppName(context);
        this.appVersion = DeviceUtils.getAppVersion(context);
        this.platformName = DeviceUtils.getPlatformName();
        this.platformVersion = DeviceUtils.getPlatformVersion();
        this.moduleVersion = DeviceUtils.getModuleVersion();
        this.language = DeviceUtils.getLanguage();
        this.countryCode = DeviceUtils.getCountryCode();
        this.mobileCountryCode = DeviceUtils.getMobileCountryCode(context);
        this.mobileNetworkCode = DeviceUtils.getMobileNetworkCode(context);
        this.model = DeviceUtils.getModel();
        this.brand = DeviceUtils.getBrand();
    }

    /**
     * Builds a new LinkedHashMap on each call, with keys in the order put here, so callers can
     * change it without affecting this object.
     */
    public final Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("aName", appName);
        map.put("aVer", appVersion);
        map.put("pName", platformName);
        map.put("pVer", platformVersion);
        map.put("mVer", moduleVersion);
        map.put("lang", language);
        map.put("c", countryCode);
        map.put("mcc", mobileCountryCode);
        map.put("mnc", mobileNetworkCode);
        map.put("model", model);
        map.put("brand", brand);

        return map;
    }

    /**
     * Keeps only the app, platform and module versions plus country code, under the same keys
     * toMap uses.
     */
    public final Map<String, String> toSimpleMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("aVer", appVersion);
        map.put("pVer", platformVersion);
        map.put("mVer", moduleVersion);
        map.put("c", countryCode);

        return map;
    }
}
