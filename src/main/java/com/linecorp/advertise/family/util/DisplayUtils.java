package com.linecorp.advertise.family.util;

import android.content.Context;

/**
 * Sizes of the ad views.
 */
public class DisplayUtils {

    /** The height of a 16:9 video area as wide as the screen. */
    public static int getScaledDimension(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels * 9 / 16;
    }
}
