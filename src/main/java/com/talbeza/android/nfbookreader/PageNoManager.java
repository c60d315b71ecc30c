/*
 * Reports which page numbers of a book are known (first and last), the page count between them,
 * and counts of leading and trailing guidance pages and of prefix and suffix pages.
 * MirroringPageNoManager keeps a snapshot filled from another manager by copyFrom. Its fields are
 * volatile for single reads, and methods that read or write several fields are synchronized so
 * they see one consistent copy.
 */
package com.talbeza.android.nfbookreader;

/**
 * ページ番号管理クラスのインターフェース。
 */
public interface PageNoManager {

    /**
     * @return 先頭ページと末ページのページ番号がともに既知の場合 true
     */
    boolean isComplete();

    /**
     * 先頭ページのページ番号が既知かどうかを返す
     * @return 先頭ページのページ番号が既知の場合 true
     */
    boolean hasFirstPage();

    /**
     * 末ページのページ番号が既知かどうかを返す
     * @return 末ページのページ番号が既知の場合 true
     */
    boolean hasLastPage();

    /**
     * @return ページ数
     */
    int getPageCount();

    /**
     * @return 先頭ページのページ番号
     * @see #hasFirstPage()
     */
    int getFirstPageNo();

    /**
     * @return 末ページのページ番号
     * @see #hasLastPage()
     */
    int getLastPageNo();

    /**
     * 先行ガイダンスのページ数取得
     */
    int getLeadingCount();

    /**
     * 後続ガイダンスのページ数取得
     */
    int getTrailingCount();

    /**
     * 前付けのページ数取得
     */
    int getPrefixCount();

    /**
     * 後付けのページ数取得
     */
    int getSuffixCount();

    class MirroringPageNoManager implements PageNoManager {
        public volatile AdvertisementManager advertisementManager;
        private volatile boolean firstPageKnown = false;
        private volatile boolean lastPageKnown = false;
        private volatile int firstPageNo = 0;
        private volatile int lastPageNo = 0;
        private volatile int leadingCount = 0; // 先行ガイダンスのページ数
        private volatile int trailingCount = 0; // 後続ガイダンスのページ数
        private volatile int prefixCount = 0; // 前付けのページ数
        private volatile int suffixCount = 0; // 後付けのページ数

        public final synchronized boolean isComplete() {
            return firstPageKnown && lastPageKnown;
        }

        /**
         * These unsynchronized getters rely on volatile and may mix values from two separate
         * copyFrom calls.
         */
        public final boolean hasFirstPage() { return firstPageKnown; }
        public final boolean hasLastPage() { return lastPageKnown; }

        public final synchronized int getPageCount() {
            // Inclusive count, e.g. first 1 and last 10 give 10; it is meaningful only when
            // isComplete() is true, and after reset it yields 1.
            return lastPageNo - firstPageNo + 1;
        }

        public final int getFirstPageNo() {
            return firstPageNo;
        }

        public final int getLastPageNo() {
            return lastPageNo;
        }

        public final int getLeadingCount() { return leadingCount; }
        public final int getTrailingCount() { return trailingCount; }
        public final int getPrefixCount() { return prefixCount; }
        public final int getSuffixCount() { return suffixCount; }

        /**
         * The lock keeps synchronized readers such as isComplete and getPageCount from seeing a
         * half-copied state.
         */
        public final synchronized void copyFrom(PageNoManager template) {
            this.firstPageKnown = template.hasFirstPage();
            this.lastPageKnown = template.hasLastPage();
            this.firstPageNo = template.getFirstPageNo();
            this.lastPageNo = template.getLastPageNo();
            this.leadingCount = template.getLeadingCount();
            this.trailingCount = template.getTrailingCount();
            this.prefixCount = template.getPrefixCount();
            this.suffixCount = template.getSuffixCount();
        }

        /**
         * Clears only the known flags and page numbers; the guidance, prefix and suffix counts
         * keep their last copied values.
         */
        public final synchronized void reset() {
            this.firstPageKnown = this.lastPageKnown = false;
            this.firstPageNo = this.lastPageNo = 0;
        }
    }
}
