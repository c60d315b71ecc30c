/*
 * Fixed cache limits: capacity, minimum file count, collection trigger count and deletion ratio.
 */
package jp.quatenex.toybox.download2;

public final class CacheConfig {

    public final int cacheCapacity = 500;

    public final int minFileCount = 20;

    public final int gcTriggerCount = 450;
    public final float deleteRatio = 0.3f;
}
