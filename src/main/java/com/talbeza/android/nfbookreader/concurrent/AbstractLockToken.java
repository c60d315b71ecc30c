/*
 * Base lock token that allows one release; a second release, or any later subclass call to
 * ensureNotReleased, throws IllegalStateException.
 */
package com.talbeza.android.nfbookreader.concurrent;

public abstract class AbstractLockToken implements LockToken {
    private boolean released = false;
    protected final void ensureNotReleased() {
        if (released)
            throw new IllegalStateException("Already released");
    }
    @Override
    public void release() {
        ensureNotReleased();
        released = true;
    }
}
