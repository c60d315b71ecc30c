/*
 * Stand-in for the native PDF renderer "nffoxit" (libnffoxit.so, not in this project), in place of
 * the app's Foxit class that binds it. It renders nothing: the library "loads" without loading
 * anything, and opening a document or creating a bitmap throws a FoxitException, so a PDF book
 * reports that it cannot be opened. Document, Page and DIBitmap are only reached through an open
 * document, so their native methods are never called.
 */
package com.talbeza.android.foxit;

import android.os.MemoryFile;

public final class Foxit {

    private int shareCount;
    private static Foxit sharedInstance;
    private static boolean libraryLoaded;

    private Foxit() {
        shareCount = 1;
    }

    /** Marks the library loaded; there is no native library to load. */
    public static void loadLibrary(String libPath) {
        synchronized (Foxit.class) {
            libraryLoaded = true;
        }
    }

    /** The shared instance; every call is paired with one {@link #release()}. */
    public static Foxit getInstance() throws FoxitException {
        synchronized (Foxit.class) {
            if (sharedInstance != null) {
                ++sharedInstance.shareCount;
                return sharedInstance;
            }
            sharedInstance = new Foxit();
            return sharedInstance;
        }
    }

    public final void release() {
        synchronized (Foxit.class) {
            if (shareCount <= 0) {
                throw new IllegalStateException();
            }
            --shareCount;
            if (shareCount == 0) {
                sharedInstance = null;
            }
        }
    }

    public static void setHalftoneLimit() {
    }

    /** No PDF renderer: every document fails to open. */
    public static Document openDocument(MemoryFile file) throws FoxitException {
        if (file == null) {
            throw new NullPointerException();
        }
        throw new FileAccessException(new UnsupportedOperationException("no PDF renderer (nffoxit) in this build"));
    }

    public static DIBitmap createBitmap(int width, int height) throws FoxitException {
        throw new FileAccessException(new UnsupportedOperationException("no PDF renderer (nffoxit) in this build"));
    }
}
