/*
 * Holds one table-of-contents or bookmark entry. Every field is final except pageIndex, which can
 * be reassigned after construction.
 */
package com.talbeza.android.nfbookreader;

import java.io.Serializable;

/**
 * 目次・しおりの1項目: ページ番号, ページの参照(URIなど), 見出しと階層
 */
public final class Index {
    public int pageIndex;
    public final Serializable reference;
    public final String caption;
    public final int level;

    /**
     * The three-argument form places the entry at level 0.
     */
    public Index(int pageIndex, Serializable reference, String caption) {
        this(pageIndex, reference, caption, 0);
    }

    public Index(int pageIndex, Serializable reference, String caption, int level) {
        this.pageIndex = pageIndex;
        this.reference = reference;
        this.caption = caption;
        this.level = level;
    }
}
