package com.talbeza.android.foxit;

import android.os.MemoryFile;

import java.lang.ref.WeakReference;

/**
 * Foxit library's entry point.
 */
public final class Foxit {

    /**
     * Counts getInstance calls not yet matched by release. Zero means this instance has already
     * destroyed the native library.
     */
    private int shareCount;
    /**
     * Held weakly so an unreleased, unreachable instance can be collected. Its finalizer then
     * destroys the native library.
     */
    private static WeakReference<Foxit> sharedInstance = null;
    /**
     * Guarded by Foxit.class, so the System.load or loadLibrary call runs at most once.
     */
    private static boolean libraryLoaded = false;

    private Foxit() {
        shareCount = 1;
    }

    /**
     * Loads the native library.
     * <p>If <code>libPath</code> is <code>null</code>, calls
     * {@link java.lang.System#loadLibrary} with the library's default name "nffoxit".
     * If non-<code>null</code>, loads from "libnffoxit.so" file in the directory
     * <code>libPath</code> by {@link java.lang.System#load}.
     * <p>If the native library has been already loaded, this call has no effect.
     */
    public static void loadLibrary(String libPath) {
        // The check and the load share one lock, so two threads cannot both load the library.
        synchronized (Foxit.class) {
            if (libraryLoaded) {
                return;
            }
            if (libPath == null) {
                System.loadLibrary("nffoxit");
            } else {
                // libPath is a directory, joined with "/". For example, "/data/lib" loads
                // "/data/lib/libnffoxit.so".
                System.load(libPath + "/libnffoxit.so");
            }
            libraryLoaded = true;
        }
    }

    /**
     * Returns the shared {@link Foxit} instance.
     * <p>Every call to this method must be paired with exactly one
     * subsequent call to {@link Foxit#release}.
     */
    public static Foxit getInstance() throws FoxitException {
        synchronized (Foxit.class) {
            // A null reference means no shared instance exists yet, or the last share was
            // released, so native init must run.
            if (sharedInstance == null) {
                nativeInitFixed(0x800400);
            } else {
                // A cleared reference means the last instance was collected without being
                // released. A new wrapper is made here without running native init again.
                Foxit f = sharedInstance.get();
                if (f != null) {
                    ++f.shareCount;
                    return f;
                }
            }
            Foxit f = new Foxit();
            sharedInstance = new WeakReference<Foxit>(f);
            return f;
        }
    }

    /**
     * Returns this instance back to the pool.
     * <p>The native library is destroyed when the last share is released.
     * @throws IllegalStateException if this method is called more times than
     * {@link Foxit#getInstance} successfully.
     */
    public final void release() {
        synchronized (Foxit.class) {
            // Throws when release is called more times than getInstance returned this instance.
            if (shareCount <= 0) {
                throw new IllegalStateException();
            }
            --shareCount;
            if (shareCount == 0) {
                assert sharedInstance.get() == this;
                // Cleared before nativeDestroy so the next getInstance runs native init again.
                sharedInstance = null;
                nativeDestroy();
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            // Zero means release already destroyed the native library.
            if (shareCount == 0) {
                return;
            }
            new StringBuilder("Unclosed Foxit library being garbage-collected! share count = ")
                    .append(shareCount);
            synchronized (Foxit.class) {
                // Destroys only when no live instance holds the shared reference. A newer live
                // instance keeps the native library.
                if (sharedInstance != null && sharedInstance.get() == null) {
                    sharedInstance = null;
                    nativeDestroy();
                }
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Sets Foxit's halftone limit to a fixed value.
     */
    public static void setHalftoneLimit() {
        // A fixed limit; callers cannot choose the size.
        nativeSetHalftoneLimit(0x800000);
    }

    private static native void nativeSetHalftoneLimit(int size);

    private static native void nativeInitFixed(int size) throws FoxitException;

    private static native void nativeDestroy();

    /**
     * Loads a document from a memory file.
     * @param file A memory file holding the document.
     * @throws NullPointerException if <code>file</code> is <code>null</code>.
     */
    public static Document openDocument(MemoryFile file)
            throws FoxitException {
        if (file == null) {
            throw new NullPointerException();
        }
        return nativeLoadDocumentFromMemoryFile(file);
    }

    private static native Document nativeLoadDocumentFromMemoryFile(
            MemoryFile file) throws FoxitException;

    /**
     * Create a bitmap of the given size in pixels.
     * @param width Bitmap width in pixels.
     * @param height Bitmap height in pixels.
     */
    public static DIBitmap createBitmap(int width, int height)
            throws FoxitException {
        return nativeCreateBitmap(width, height);
    }

    private static native DIBitmap nativeCreateBitmap(int width, int height)
            throws FoxitException;
}
