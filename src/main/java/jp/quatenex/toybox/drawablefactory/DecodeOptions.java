/*
 * Mirrors BitmapFactory.Options as plain public fields that callers set freely. toOptions then
 * copies every field onto one platform Options object, created on first use and kept in the
 * wrapper, so repeated calls overwrite and return the same instance. After a decode, the loader
 * reads the results back into the wrapper, either from that platform object or from decodeResult.
 * The inMutable and inPreferQualityOverSpeed flags are copied only on platform versions new enough
 * to have them.
 */
package jp.quatenex.toybox.drawablefactory;

import android.graphics.BitmapFactory;
import android.os.Build;

import jp.quatenex.toybox.decoder.NativeState;

/**
 * Decode options wrapper.
 *
 */
public class DecodeOptions {

    /**
     * Converted from a fresh BitmapFactory.Options, so new wrappers start from the platform's own
     * preferred config.
     */
    private static PixelFormat DEFAULT_CONFIG = PixelFormat.fromConfig(new BitmapFactory.Options().inPreferredConfig);

    /**
     * Created lazily by toOptions and reused. After a bounds pass the loader reads outWidth,
     * outHeight, outMimeType and inSampleSize back from it, and it asks this object to cancel when
     * a task is cancelled.
     */
    BitmapFactory.Options options;
    /**
     * Native decode state. When set, the loader copies width, height, name and kind from it over
     * the platform values, and task cancellation writes 1 into data[0].
     */
    NativeState.FrameData decodeResult;

    /**
     * Returns null for a null wrapper. Otherwise it returns the same Options instance on every
     * call, so changing the wrapper and calling again also changes any Options already handed to a
     * running decode.
     */
    public static BitmapFactory.Options toOptions(DecodeOptions o) {
        if (o == null) {
            return null;
        }
        if (o.options == null) {
            o.options = new BitmapFactory.Options();
        }
        BitmapFactory.Options opts = o.options;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            opts.inMutable = o.mutable;
        }
        // The out fields are pushed in too, so values left by an earlier decode travel into the
        // next request unless cleared.
        opts.inJustDecodeBounds = o.justDecodeBounds;
        opts.inSampleSize = o.sampleSize;
        opts.inPreferredConfig = PixelFormat.toConfig(o.config);
        opts.inDither = o.dither;
        opts.inDensity = o.density;
        opts.inTargetDensity = o.targetDensity;
        opts.inScreenDensity = o.screenDensity;
        opts.inScaled = o.scaled;
        opts.inPurgeable = o.purgeable;
        opts.inInputShareable = o.inputShareable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            opts.inPreferQualityOverSpeed = o.preferQualityOverSpeed;
        }
        opts.outWidth = o.outWidth;
        opts.outHeight = o.outHeight;
        opts.outMimeType = o.outMimeType;
        opts.inTempStorage = o.tempStorage;
        opts.mCancel = o.cancelRequested;
        return opts;
    }

    /** {@link android.graphics.BitmapFactory.Options#mCancel} */
    public boolean cancelRequested;

    /**
     * Set by the loader from its keepInCache argument. toOptions does not copy it.
     */
    public boolean keepInCache = false;

    /** {@link android.graphics.BitmapFactory.Options#inSampleSize} */
    public int sampleSize;

    /** {@link android.graphics.BitmapFactory.Options#outMimeType} */
    public String outMimeType;

    /** {@link android.graphics.BitmapFactory.Options#inJustDecodeBounds} */
    public boolean justDecodeBounds;

    /** {@link android.graphics.BitmapFactory.Options#outWidth} */
    public int outWidth;

    /**
     * {@link android.graphics.BitmapFactory.Options#outHeight}
     */
    public int outHeight;

    /**
     * Create MUTABLE bitmap that might editable.
     * 
     * @note Available on Honeycomb and newer versions
     * {@link BitmapFactory.Options#inMutable}
     */
    public boolean mutable;

    /**
     * See android.graphics.BitmapFactory.Options#inPreferredConfig
     */
    public PixelFormat config = DEFAULT_CONFIG;

    // from #inTempStorage
    public byte[] tempStorage = null;

    /**
     * See android.graphics.BitmapFactory.Options#inDensity
     */
    public int density;

    /**
     * See android.graphics.BitmapFactory.Options#inDither
     */
    public boolean dither;

    /**
     * See android.graphics.BitmapFactory.Options#inPreferQualityOverSpeed
     */
    public boolean preferQualityOverSpeed;

    /**
     * See android.graphics.BitmapFactory.Options#inInputShareable
     */
    public boolean inputShareable;

    /**
     * See android.graphics.BitmapFactory.Options#inPurgeable
     */
    public boolean purgeable;

    /**
     * See android.graphics.BitmapFactory.Options#inScaled
     */
    public boolean scaled;

    /**
     * See android.graphics.BitmapFactory.Options#inScreenDensity
     */
    public int screenDensity;

    /**
     * See android.graphics.BitmapFactory.Options#inTargetDensity
     */
    public int targetDensity;
}
