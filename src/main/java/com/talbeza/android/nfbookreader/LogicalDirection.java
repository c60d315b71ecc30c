/*
 * Forward or backward in reading order, independent of screen orientation;
 * PageProgressionDirection maps physical directions onto it.
 */
package com.talbeza.android.nfbookreader;

/**
 * 表示中のページの向きにかかわらず一定の (論理的な) 前後関係を指す用語
 */
public enum LogicalDirection {
    FORWARD, BACKWARD;

    /**
     * 逆の方向を得る
     * @return 自分の逆の方向
     */
    public final LogicalDirection opposite() {
        switch (this) {
            case FORWARD:
                return BACKWARD;
            case BACKWARD:
                return FORWARD;
            default:
                throw new AssertionError();
        }
    }
}
