package jp.quatenex.toybox.common.text;

import java.util.ArrayList;

/**
 * 재사용할 StringBuilder 를 보관한다.
 */
public final class StringBuilderPool {

    private static final StringBuilderPool instance = new StringBuilderPool();

    private final ArrayList<StringBuilder> pool = new ArrayList<StringBuilder>();

    public static StringBuilderPool getInstance() {
        return instance;
    }

    /**
     * Returns an empty builder; give it back with recycle once its text has been taken.
     */
    public synchronized StringBuilder obtain() {
        int last = pool.size() - 1;
        return last < 0 ? new StringBuilder(256) : pool.remove(last);
    }

    public synchronized void recycle(StringBuilder sb) {
        sb.setLength(0);
        pool.add(sb);
    }
}
