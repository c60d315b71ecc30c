/*
 * Holds the parsed book metadata and spine page list, and groups pages into two-page spreads on
 * demand. buildPairs runs lazily on the first getPageCount(true) or getPage call. It writes each
 * page's pairIndex so single-page and spread views can map to each other. Both public accessors
 * are synchronized on the instance.
 */
package jp.quatenex.linemanga.android.epub;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;

public class EpubMetadata {
    String title;
    String author;
    String publisher;
    boolean omfVersion;

    public List<EpubPageInfo> pages;

    public List<EpubTocInfo> tocList;

    /**
     * The reading direction decides which spread side opens a pair in buildPairs.
     */
    public EpubDirection direction = EpubDirection.ToRight;

    private List<EpubPairInfo> pairs;

    @Override
    public String toString() {
        return "EpubMetadata(title=" + title + ", author=" + author + ", publisher=" + publisher
                + ", OMF=" + omfVersion + ", direction=" + direction + ", pageList=" + pages + ", tocList=" + tocList + ")";
    }

    public final synchronized int getPageCount(boolean paired) {
        if (paired) {
            if (pairs == null) {
                buildPairs();
            }
            return pairs.size();
        } else {
            return pages.size();
        }
    }

    /**
     * Pairs are built even for unpaired access, because the pairIndex returned with a single page
     * is set only by buildPairs.
     */
    public final synchronized EpubPairInfo getPage(int index, boolean paired) {
        if (pairs == null) {
            buildPairs();
        }
        if (paired) {
            return pairs.get(index);
        } else {
            EpubPageInfo page = pages.get(index);
            return new EpubPairInfo(page, index, page.pairIndex);
        }
    }

    private void buildPairs() {
        synchronized (this) {
            // Returns early once pairs has entries, so an existing grouping is never rebuilt.
            if (CollectionUtils.isNotEmpty(pairs)) {
                return;
            }
            pairs = new ArrayList<>();
            EpubPairInfo followingInfo = null;
            // Example with ToRight and pages None, Left, Right, Right: page 0 forms pair 0 alone,
            // pages 1 and 2 share pair 1, and page 3 forms pair 2 with an empty left side. That
            // gives three pairs for four pages.
            for (int i = 0; i < pages.size(); i++) {
                EpubPageInfo page = pages.get(i);
                page.pairIndex = pairs.size();
                // A page with no spread side stands alone. Any half-filled spread waiting before
                // it is added first, so that spread keeps its earlier position.
                if (page.spreadSide == EpubPageInfo.EpubPageSpreadSide.None) {
                    if (followingInfo != null) {
                        pairs.add(followingInfo);
                        page.pairIndex = pairs.size();
                    }
                    pairs.add(new EpubPairInfo(page, i, pairs.size()));
                    followingInfo = null;
                } else if (direction == EpubDirection.ToRight) {
                    if (page.spreadSide == EpubPageInfo.EpubPageSpreadSide.Left) {
                        if (followingInfo != null) {
                            pairs.add(followingInfo);
                        }
                        page.pairIndex = pairs.size();
                        followingInfo = new EpubPairInfo(page, null, i, pairs.size());
                    } else if (page.spreadSide == EpubPageInfo.EpubPageSpreadSide.Right) {
                        if (followingInfo != null) {
                            followingInfo.right = page;
                            // singlePageIndex ends up as the index of the page that completed the
                            // pair.
                            followingInfo.singlePageIndex = i;
                        } else {
                            followingInfo = new EpubPairInfo(null, page, i, pairs.size());
                        }
                        pairs.add(followingInfo);
                        followingInfo = null;
                    }
                } else if (direction == EpubDirection.ToLeft) {
                    if (page.spreadSide == EpubPageInfo.EpubPageSpreadSide.Right) {
                        if (followingInfo != null) {
                            pairs.add(followingInfo);
                        }
                        page.pairIndex = pairs.size();
                        followingInfo = new EpubPairInfo(null, page, i, pairs.size());
                    } else if (page.spreadSide == EpubPageInfo.EpubPageSpreadSide.Left) {
                        if (followingInfo != null) {
                            followingInfo.left = page;
                            followingInfo.singlePageIndex = i;
                        } else {
                            followingInfo = new EpubPairInfo(page, null, i, pairs.size());
                        }
                        pairs.add(followingInfo);
                        followingInfo = null;
                    }
                }
            }
            // A spread still waiting at the end, such as a lone opening page, is kept as its own
            // pair.
            if (followingInfo != null) {
                pairs.add(followingInfo);
            }
        }
    }

    public enum EpubDirection {
        ToRight,
        ToLeft;
    }
}
