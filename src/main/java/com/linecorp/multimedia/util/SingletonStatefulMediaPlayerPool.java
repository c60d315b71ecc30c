/*
 * Shares one StatefulMediaPlayerPool among callers through a reference count. Each getInstance
 * call creates the pool on first use, with the main looper and the default creator, and adds one
 * user. release removes one user for the current pool; at zero it calls releaseAll and drops the
 * pool, so the next getInstance builds a fresh one.
 */
package com.linecorp.multimedia.util;

import android.os.Looper;

/**
 * create singleton pool !
 *
 */
public class SingletonStatefulMediaPlayerPool {

    private static int refCount = 0;
    private static StatefulMediaPlayerPool instance = null;

    public static synchronized StatefulMediaPlayerPool getInstance() {
        return createPool(Looper.getMainLooper(), new StatefulMediaPlayerPool.DefaultPlayerCreator());
    }

    private static synchronized StatefulMediaPlayerPool createPool(Looper mainLooper, StatefulMediaPlayerPool.PlayerCreator creator) {
        if (instance == null) {
            refCount = 0;
            instance = new StatefulMediaPlayerPool(mainLooper, creator);
        }

        refCount++;
        return instance;
    }

    public static synchronized boolean release(StatefulMediaPlayerPool pool) {
        if (instance == null || pool == null) {
            return false;
        }

        boolean result = false;
        if (instance == pool) {
            refCount--;
            result = true;
        }

        // Two getInstance calls followed by two release calls take the count 2, 1, 0, and the
        // second release frees the pool.
        if (refCount <= 0) {
            instance.releaseAll();
            instance = null;
            refCount = 0;
        }

        return result;
    }
}
