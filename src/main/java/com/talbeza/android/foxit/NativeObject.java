package com.talbeza.android.foxit;

/**
 * An object possessing native resources which must be explicitly
 * {@link #release release}d someway.
 */
public abstract class NativeObject {

    /**
     * Only ever set to true. Every native call is guarded by checkNotReleased.
     */
    private boolean released;

    /**
     * A reference to the Foxit library instance this object belongs to.
     */
    private Foxit foxit;

    /**
     * Checks this object's release state.
     * @throws IllegalStateException when called after this object has been released.
     */
    protected final void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("Already released");
        }
    }

    /**
     * Releases the native resources and returns the Foxit instance.
     * @throws IllegalStateException if this object has been already released.
     */
    public final void release() throws FoxitException {
        // Only the flag flip is locked. That alone keeps two concurrent release calls from both
        // reaching releaseNative.
        synchronized (this) {
            checkNotReleased();
            released = true;
        }
        try {
            releaseNative();
        } finally {
            // Runs even when releaseNative throws, so the Foxit share count still drops.
            foxit.release();
        }
    }

    /**
     * Releases the native resources if this object was never released.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (released) {
                return;
            }
            new StringBuilder("Unreleased object being garbage-collected! ").append(this);
            // The finalizer frees the native resources but does not call foxit.release, so the
            // share count is left unchanged.
            released = true;
            releaseNative();
        } finally {
            super.finalize();
        }
    }

    /**
     * Release the native resources.
     */
    protected abstract void releaseNative() throws FoxitException;
}
