package jp.tjkapp.adfurikunsdk.moviereward;

import com.glossomadslib.device.VeltaNexDevice;
import com.glossomadslib.util.VeltaNexUtils;

/**
 * What the ad networks' test modes need of this device.
 */
class TestModeInfo {

    /** The hashed device id under which Audience Network serves this device test ads. */
    static String getFanHash() {
        return VeltaNexUtils.k(VeltaNexDevice.a());
    }
}
