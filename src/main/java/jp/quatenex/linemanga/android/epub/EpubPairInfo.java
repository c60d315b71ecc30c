/*
 * Holds one display unit of EPUB pages: either a single center page or a left and right pair,
 * tagged with its position in the single-page sequence and in the two-page sequence. Each
 * constructor fills only one layout, so the other page slots stay null. Before drawing a side,
 * callers can test it with hasLeftPage or hasRightPage.
 */
package jp.quatenex.linemanga.android.epub;

import jp.quatenex.android.commons.util.CollectionUtils;

public class EpubPairInfo {
    public EpubPageInfo center;
    public EpubPageInfo left;
    public int singlePageIndex;
    public EpubPageInfo right;
    public int doublePagesIndex;

    @Override
    public String toString() {
        return "EpubPairInfo(center=" + this.center + ", left=" + this.left + ", right=" + this.right + ", singlePageIndex=" + this.singlePageIndex + ", doublePagesIndex=" + this.doublePagesIndex + ")";
    }

    EpubPairInfo(EpubPageInfo center, int singlePageIndex, int doublePagesIndex) {
        this.center = center;
        this.singlePageIndex = singlePageIndex;
        this.doublePagesIndex = doublePagesIndex;
    }

    EpubPairInfo(EpubPageInfo left, EpubPageInfo right, int singlePageIndex, int doublePagesIndex) {
        this.left = left;
        this.right = right;
        this.singlePageIndex = singlePageIndex;
        this.doublePagesIndex = doublePagesIndex;
    }

    /**
     * True only when a left page exists and has a non-empty link info list, so a page with an
     * empty list counts as absent.
     */
    public final boolean hasLeftPage() {
        return this.left != null && !CollectionUtils.isEmpty(this.left.linkInfoList);
    }

    public final boolean hasRightPage() {
        return this.right != null && !CollectionUtils.isEmpty(this.right.linkInfoList);
    }
}
