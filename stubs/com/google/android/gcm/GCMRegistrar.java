// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no package
// registry serves: only the member the debug menu reads.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /**
     * The registration id kept in the library's preferences, "" when the device never registered.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
    }
}
