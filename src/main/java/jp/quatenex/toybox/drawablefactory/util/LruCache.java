package jp.quatenex.toybox.drawablefactory.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used cache whose entries are weighed by sizeOf. Adding past maxSize evicts the
 * eldest entries, each reported to entryRemoved with evicted set.
 */
public class LruCache {

    protected final LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>(16, 0.75f, true);

    protected long size;

    protected long maxSize;

    public LruCache(long maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * A copy of the entries, eldest first.
     */
    public synchronized Map<Object, Object> snapshot() {
        return new LinkedHashMap<Object, Object>(map);
    }

    /**
     * Returns the value that key held before, which is reported to entryRemoved.
     */
    public synchronized Object put(Object key, Object value) {
        size += sizeOf(key, value);
        Object previous = map.put(key, value);
        if (previous != null) {
            size -= sizeOf(key, previous);
            entryRemoved(false, key, previous, value);
        }
        trimToSize(maxSize);
        return previous;
    }

    /**
     * Removes the entry that holds value, if any.
     */
    public synchronized void removeValue(Object value) {
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            if (entry.getValue() == value) {
                Object key = entry.getKey();
                map.remove(key);
                size -= sizeOf(key, value);
                entryRemoved(false, key, value, null);
                return;
            }
        }
    }

    /**
     * Evicts the eldest entries until the total is at most maxSize; -1 empties the cache.
     */
    public synchronized void trimToSize(long maxSize) {
        while (size > maxSize && !map.isEmpty()) {
            Map.Entry<Object, Object> eldest = map.entrySet().iterator().next();
            map.remove(eldest.getKey());
            size -= sizeOf(eldest.getKey(), eldest.getValue());
            entryRemoved(true, eldest.getKey(), eldest.getValue(), null);
        }
    }

    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
    }

    protected long sizeOf(Object value) {
        return 1;
    }

    protected final long sizeOf(Object key, Object value) {
        long result = sizeOf(value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }
}
