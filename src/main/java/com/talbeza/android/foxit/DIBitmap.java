package com.talbeza.android.foxit;

import android.graphics.Rect;

/**
 * A bitmap to be rendered for a page.
 */
public final class DIBitmap extends NativeObject {

    /** The width of this image in pixels. */
    public int width;

    /** The height of this image in pixels. */
    public int height;

    /**
     * Get an array of colors each containing its pixel value
     * for the given rectangle.
     */
    public final native void nativeGetColors(int[] colors, int offset, int stride,
            Rect bounds);

    /**
     * Fills the entire area of this image with white.
     * @throws IllegalStateException if this object has been released.
     */
    public final void fillWhite() {
        // Checked first so a released bitmap throws IllegalStateException instead of reaching
        // native code after nativeRelease has run.
        checkNotReleased();
        // 0xffffffff is opaque white, with every ARGB channel at 0xff.
        nativeFillColor(0xffffffff);
    }

    /**
     * Fill the entire area of this image with the given pixel value.
     */
    private native void nativeFillColor(int value);

    /**
     * Reached through NativeObject.release or finalize, which both set the released flag before
     * calling this.
     */
    @Override
    protected final void releaseNative() throws FoxitException {
        nativeRelease();
    }

    private native void nativeRelease() throws FoxitException;
}
