/*
 * Abstract source of paginated content. It hands out sheets by index or by scroll parameter, maps
 * saved reference indexes to page indexes, and exposes the page-number, search and
 * progression-direction helpers. Observers learn of loading, sheet changes and messages through
 * the single listener field.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.SearchManager;

import java.io.Serializable;
import java.util.List;

/**
 * ページ分割されているコンテントを表す抽象クラス
 */
public abstract class PaginatedContent {
    /**
     * Public and null until set, so only one listener can be attached at a time.
     */
    public ContentListener listener = null;

    /**
     * Callbacks an implementation may raise when content, sheets or custom views change; each
     * sheet callback also passes the content it came from.
     */
    public interface ContentListener {
        void onContentLoaded(PaginatedContent content);
        void onCustomViewAdded(CustomViewListener.CustomViewContainer container);
        void onSheetLoaded(PaginatedContent content, Sheet sheet);
        void onSheetUnloaded(PaginatedContent content, Sheet sheet);
        void onUpdate();
        void onMessage(String message);

    }
    /**
     * 指定したインデックスに対応するシートを返す
     *
     * @param index シートの範囲に含まれているインデックス
     */
    public abstract Sheet getSheet(int index);

    /**
     * 指定したスクロールパラメータに対応するシートを返す
     * @param param スクロールパラメータ
     */
    public abstract Sheet getScrollSheet(ComicContentOperatorProxy.ScrollParam param);

    /**
     * 指定したスクロールパラメータに対応するシートを返す
     * @param param スクロールパラメータ
     */
    public abstract Sheet[] getScrollSheets(ComicContentOperatorProxy.ScrollParam param);

    /**
     * インデックスリストに基づいてページインデックスを表す数値を返す
     *
     * @param referenceIndex インデックス
     */
    public abstract int findIndex(Serializable referenceIndex);

    /**
     * このコンテントに設定されたインデックスのリストを返す
     */
    public abstract List<Index> getIndices();

    /**
     * このコンテントのページ番号を管理するオブジェクトを返す
     */
    public abstract PageNoManager getPageNoManager();

    public abstract PageProgressionDirection getPageProgressionDirection();

    public abstract SearchManager getSearchManager();

    /**
     * The default does nothing, so subclasses that hold resources override it to free them.
     */
    public void onDispose() {
        // 何もしない
    }

}
