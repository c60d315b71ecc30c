/*
 * setFromJson copies the update_region answer into private fields once, and the getters then read
 * them back. The has-methods turn the raw values into the checks callers make.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The user's region as the server sees it (api/member/update_region).
 */
public class RegionInfo {

    private String regionCode;
    private String regionLanguage;
    private boolean changeRegion;
    private boolean servicingRegion;
    private int errorCode;

    public void setFromJson(JSONObject json) {
        // isNull is true both for a missing key and for JSON null, so either case leaves the field
        // null instead of a string; hasValidRegionInfo then reads that null as empty.
        regionCode = json.isNull("region_code") ? null : json.optString("region_code");
        regionLanguage = json.isNull("region_language") ? null : json.optString("region_language");
        changeRegion = json.optBoolean("is_change_region");
        servicingRegion = json.optBoolean("servicing_region");
        // A missing error_code reads as 0, which hasErrorCode treats as no error.
        errorCode = json.optInt("error_code");
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionLanguage() {
        return regionLanguage;
    }

    public boolean isChangeRegion() {
        return changeRegion;
    }

    public boolean isServicingRegion() {
        return servicingRegion;
    }

    public boolean hasErrorCode() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Both the region code and its language are present.
     */
    public boolean hasValidRegionInfo() {
        return !TextUtils.isEmpty(regionCode) && !TextUtils.isEmpty(regionLanguage);
    }
}
