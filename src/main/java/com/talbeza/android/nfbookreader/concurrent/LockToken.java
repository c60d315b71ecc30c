/*
 * Single-method contract for giving up a held token through release.
 */
package com.talbeza.android.nfbookreader.concurrent;

public interface LockToken {
    public void release();
}
