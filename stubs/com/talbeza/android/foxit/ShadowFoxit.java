/*
 * Stand-in for the native PDF renderer "nffoxit" (libnffoxit.so, not in this project) behind the
 * app's Foxit binding; a Robolectric shadow, registered in robolectric.properties, of its native
 * methods and of loadLibrary, whose System.load of the app's lib directory would find no file.
 * It renders nothing: loading and init do nothing, and opening a document or creating a bitmap
 * throws a FoxitException, so a PDF book reports that it cannot be opened. Document, Page and
 * DIBitmap are only reached through an open document, so their native methods are never called.
 */
package com.talbeza.android.foxit;

import android.os.MemoryFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Foxit.class)
public class ShadowFoxit {

    /** There is no native library to load. */
    @Implementation
    protected static void loadLibrary(String libPath) {
    }

    @Implementation
    protected static void nativeSetHalftoneLimit(int size) {
    }

    @Implementation
    protected static void nativeInitFixed(int size) throws FoxitException {
    }

    @Implementation
    protected static void nativeDestroy() {
    }

    /** No PDF renderer: every document fails to open. */
    @Implementation
    protected static Document nativeLoadDocumentFromMemoryFile(MemoryFile file) throws FoxitException {
        throw new FileAccessException(new UnsupportedOperationException("no PDF renderer (nffoxit) in this build"));
    }

    @Implementation
    protected static DIBitmap nativeCreateBitmap(int width, int height) throws FoxitException {
        throw new FileAccessException(new UnsupportedOperationException("no PDF renderer (nffoxit) in this build"));
    }
}
