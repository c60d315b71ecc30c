package com.linecorp.advertise.family.view.video;

import android.content.Context;

import com.linecorp.advertise.family.delivery.client.support.DeviceChecker;
import com.linecorp.advertise.family.delivery.client.support.NetworkUtils;
import com.linecorp.advertise.family.delivery.model.VideoAutoPlayConfig;

/**
 * {@link VideoAutoPlayConfig} 설정과 조합하여 비디오 등
 * 컨텐츠 자동 재생 여부에 대한 정책을 나타낸다.
 */
public enum AutoPlayPolicy {
    ON,
    OFF,
    NONE;

    /**
     * 해당 auto play 정책에 따라 자동 재생이 허용되는지 여부를 반환한다.
     *
     * @param policy auto play policy
     * @param setting auto play setting
     * @param context android context
     * @return 자동 재생 허용 여부
     */
    public static boolean isAutoPlayAllowed(AutoPlayPolicy policy, VideoAutoPlayConfig setting, Context context) {

        // The device check overrides everything and returns false whatever the policy or setting.
        if (DeviceChecker.isSamsungLegacyModel()) {
            return false;
        }

        // ON and NONE both allow auto play, and OFF denies it. A null policy or setting throws
        // NullPointerException in the switch.
        switch (policy) {
            case ON:
            case NONE:
                break;
            default:
                return false;
        }

        // WIFI_ONLY depends on the Wi-Fi connection at call time. WIFI_AND_MOBILE always allows
        // it, and any other value denies it.
        switch (setting) {
            case WIFI_ONLY:
                return NetworkUtils.isWifiConnected(context);
            case WIFI_AND_MOBILE:
                break;
            default:
                return false;
        }

        return true;
    }
}
