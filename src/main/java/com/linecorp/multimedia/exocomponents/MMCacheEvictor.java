/*
 * Keeps an index of cache fragments ordered for eviction, plus a running byte total checked
 * against a fixed cap of 209,715,200 bytes (200 MiB). addFragment adds a fragment and its
 * committed length. While the total is over the cap, it walks the fragments in comparator order,
 * offering each to the listener until one is accepted, then starts a new pass.
 */
package com.linecorp.multimedia.exocomponents;

import java.util.Comparator;
import java.util.TreeSet;

final class MMCacheEvictor {

    public interface OnEvictCacheListener {
        boolean shouldEvict(final MMCacheFragment fragment);
    }

    final TreeSet<MMCacheFragment> fragments;
    final long maxSize;
    final OnEvictCacheListener listener;

    private final int evictionRounds;
    private static final int DEFAULT_EVICTION_ROUNDS = 3;
    /**
     * Package-visible. addFragment only ever increases it, so any decrease has to come from
     * outside this class.
     */
    long currentSize;

    public MMCacheEvictor(OnEvictCacheListener listener) {
        this.evictionRounds = DEFAULT_EVICTION_ROUNDS;
        this.currentSize = 0;
        this.maxSize = 209715200L;
        this.fragments = new TreeSet<>(new CacheFragmentAccessTimeComparator());
        this.listener = listener;
    }

    public final long addFragment(final MMCacheFragment fragment, long commitLength) {
        // Add the fragment to the index.
        this.fragments.add(fragment);
        currentSize += commitLength;

        if (currentSize > this.maxSize) {
            int evictionRoundRemaining = 0;
            // The round counter stops the loop after at most five passes: the checks 0 through 3
            // pass, 4 > 3 breaks, even if the total is still over the cap.
            while (this.currentSize > this.maxSize) {
                for (MMCacheFragment fragmentToRemove : this.fragments) {
                    if (this.listener.shouldEvict(fragmentToRemove)) {
                        // iterator is now invalid.
                        break;
                    }
                }
                if (evictionRoundRemaining++ > this.evictionRounds) {
                    break;
                }
            }
        }
        return currentSize;
    }

    /**
     * A {@link java.util.Comparator} for {@link MMCacheFragment}s that orders them by expire time,
     * then by access stamp with the newest first, then by key hash.
     */
    static class CacheFragmentAccessTimeComparator implements Comparator {
        @Override
        public int compare(Object fragment, Object another) {
            MMCacheFragment f1 = (MMCacheFragment) fragment;
            MMCacheFragment f2 = (MMCacheFragment) another;
            long asp1 = f1.expireTime;
            long asp2 = f2.expireTime;
            // Ascending expire time means a fragment expiring at 100 is offered before one at 200;
            // fragments with expireTime 0 come before any positive value.
            long diff = asp1 - asp2;
            if (diff == 0L) {
                asp1 = f1.lastAccessTime;
                asp2 = f2.lastAccessTime;
                diff = asp2 - asp1;
                if (diff == 0L) {
                    // Casting the first hash to long makes the subtraction happen in long
                    // arithmetic, so hashes such as Integer.MAX_VALUE and -1 give 2^31 without int
                    // overflow.
                    diff = (long) f2.key.hashCode() - f1.key.hashCode();
                }
            }
            // Only the sign of diff is returned. A result of 0 makes a TreeSet treat two fragments
            // as equal and keep just the first.
            if (diff == 0L) return 0;
            return (diff > 0L ? 1 : -1);
        }
    }
}
