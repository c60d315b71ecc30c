package com.talbeza.android.foxit;

import android.graphics.Rect;

/**
 * A <code>Page</code> in a PDF document capable of being rendered into a
 * {@link DIBitmap}.
 */
public final class Page extends NativeObject {

    private native float nativeGetAspectRatio() throws FoxitException;

    /**
     * Gets page's aspect ratio.
     * @throws IllegalStateException if this object has been released.
     */
    public final float getAspectRatio() throws FoxitException {
        // Throws IllegalStateException before any native call once the page has been released.
        checkNotReleased();
        return nativeGetAspectRatio();
    }

    /**
     * Initiates the render process the content of this page into the given
     * bitmap.
     * @param bitmap The output bitmap.
     * @param clip The region to be rendered.
     * @return <code>true</code> if the rendering has been completed.
     */
    private native boolean nativeStartRender(DIBitmap bitmap, Rect clip)
            throws FoxitException;

    /**
     * False means the render has not completed yet. The result comes straight from
     * nativeStartRender.
     */
    public final boolean startRender(DIBitmap bitmap, Rect clip)
            throws FoxitException {
        checkNotReleased();
        return nativeStartRender(bitmap, clip);
    }

    /**
     * Closes this page resource.
     */
    private native void nativeClose() throws FoxitException;

    /**
     * NativeObject sets the released flag first, so nativeClose is not reached twice through
     * release.
     */
    @Override
    protected final void releaseNative() throws FoxitException {
        nativeClose();
    }
}
