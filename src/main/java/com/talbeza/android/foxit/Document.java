package com.talbeza.android.foxit;

/**
 * A PDF file opened by Foxit library.
 */
public final class Document extends NativeObject {

    /**
     * Loads the first page.
     * @throws IllegalStateException if this object has been released.
     */
    public final Page loadFirstPage() throws FoxitException {
        // Index 0 is the first page. The returned Page is its own NativeObject and must be
        // released separately.
        checkNotReleased();
        return nativeLoadPage(0);
    }

    /**
     * Load a page having the given page index.
     */
    private native Page nativeLoadPage(int index) throws FoxitException;

    /**
     * NativeObject sets the released flag before this runs, so nativeClose is not repeated through
     * release.
     */
    @Override
    protected final void releaseNative() throws FoxitException {
        nativeClose();
    }

    private native void nativeClose() throws FoxitException;
}
