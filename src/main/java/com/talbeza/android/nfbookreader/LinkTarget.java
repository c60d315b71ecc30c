package com.talbeza.android.nfbookreader;

import java.io.Serializable;

/**
 * リンクの飛び先を表すクラス
 */
public final class LinkTarget {
    public final String url; // 他ドキュメント (通常は書籍内の別の xhtml) へのリンクの場合の jump 先 URL。他ドキュメントへのリンクでなければ null
    public final int pageIndex; // 飛び先文書のページインデックス (未指定の場合は Integer.MIN_VALUE)
    public final Serializable target; // 書籍内リンクの場合の位置情報(それ以外は null)

    /**
     * Both constructors set pageIndex to Integer.MIN_VALUE, so it always reads as unspecified.
     */
    public LinkTarget(String url) {
        this.url = url;
        this.pageIndex = Integer.MIN_VALUE;
        this.target = null;
    }

    public LinkTarget(Serializable target) {
        this.url = null;
        this.pageIndex = Integer.MIN_VALUE;
        this.target = target;
    }
}
