/*
 * Maps between Bitmap.Config and this enum; null maps to null in both directions.
 */
package jp.quatenex.toybox.drawablefactory;

import android.graphics.Bitmap;

public enum PixelFormat {
    ALPHA_8, RGB_565, ARGB_8888;

    public static PixelFormat fromConfig(Bitmap.Config config) {
        if (config == null) {
            return null;
        }
        switch (config) {
            case ALPHA_8:
                return ALPHA_8;
            case ARGB_8888:
                return ARGB_8888;
            // Every other config, such as ARGB_4444, becomes RGB_565, so a round trip does not
            // always give back the original config.
            default:
                return RGB_565;
        }
    }

    public static Bitmap.Config toConfig(PixelFormat format) {
        if (format == null) {
            return null;
        }
        switch (format) {
            case ALPHA_8:
                return Bitmap.Config.ALPHA_8;
            case ARGB_8888:
                return Bitmap.Config.ARGB_8888;
            default:
                return Bitmap.Config.RGB_565;
        }
    }
}
