package jp.tjkapp.adfurikunsdk.moviereward;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a slot's settings (AdInfo) from the Adfurikun server and keeps them while they are fresh:
 * for the time the server gives (SERVER_SETTINGS) or for the SDK's own hour (SDK_SETTINGS).
 */
class GetInfo {

    enum CacheExpirationSettings {
        SERVER_SETTINGS,
        SDK_SETTINGS
    }

    interface GetInfoListener {
        void updateSuccess(AdInfo adInfo);

        void updateFail(int errorCode, String message, Exception e);
    }

    private static final long SDK_EXPIRATION_MILLIS = 3600 * 1000L;

    private final String appId;
    private final String deviceId;
    private final int mediaType;
    private GetInfoListener listener;
    private boolean canceled;
    private long updatedAt;

    AdInfo adInfo;

    GetInfo(String appId, String deviceId, int mediaType) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.mediaType = mediaType;
    }

    void setGetInfoListener(GetInfoListener listener) {
        this.listener = listener;
    }

    /** The settings, fetched again when those kept are missing or stale. */
    AdInfo getAdInfo(CacheExpirationSettings settings) {
        if (adInfo != null) {
            long lifetime = settings == CacheExpirationSettings.SERVER_SETTINGS ? adInfo.cacheExpiration * 1000 : SDK_EXPIRATION_MILLIS;
            if (System.currentTimeMillis() - updatedAt < lifetime) {
                return adInfo;
            }
        }
        forceUpdate();
        return adInfo;
    }

    /** The settings kept, stale or not. */
    AdInfo getCachedAdInfo() {
        return adInfo;
    }

    /** Fetches the settings now; the listener hears of the result. */
    void forceUpdate() {
        if (canceled) {
            return;
        }
        String body = ApiAccessUtil.get("getinfo", null, "app_id", appId, "device_id", deviceId, "media_type", String.valueOf(mediaType));
        GetInfoListener listener = this.listener;
        if (body == null) {
            if (listener != null) {
                listener.updateFail(-1, "no response", null);
            }
            return;
        }
        try {
            adInfo = new AdInfo(new JSONObject(body));
            updatedAt = System.currentTimeMillis();
        } catch (JSONException e) {
            if (listener != null) {
                listener.updateFail(-2, "bad response", e);
            }
            return;
        }
        if (listener != null) {
            listener.updateSuccess(adInfo);
        }
    }

    boolean isGetInfoCanceled() {
        return canceled;
    }

    void destroy() {
        canceled = true;
        listener = null;
    }
}
