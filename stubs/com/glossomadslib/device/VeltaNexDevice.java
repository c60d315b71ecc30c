// Stand-in for the Glossom ads library's device info (com.glossomadslib, not served): the member
// that the Adfurikun SDK calls, by the (minified) name it uses.
package com.glossomadslib.device;

import java.util.UUID;

public class VeltaNexDevice {
    private static final String deviceId = UUID.randomUUID().toString();

    /** An id of this device, the same for the whole process. */
    public static String a() {
        return deviceId;
    }
}
