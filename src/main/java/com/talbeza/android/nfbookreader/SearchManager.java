package com.talbeza.android.nfbookreader;

import java.util.EventListener;
import java.util.Set;

/**
 * 検索の要求を担う。
 */
public interface SearchManager {

    /**
     * @param query 検索文字列
     * @param startPosition 検索開始位置
     * @param options 検索に関するフラグを複数指定可能
     */
    void search(String query, int startPosition, Set<Option> options);

    /**
     * 現在の検索を中断する。
     */
    void cancel();

    void findNext();

    void findPrevious();

    /**
     * ResultReceiver の設定。ResultReceiver はイベントを受け取る。
     */
    void setResultReceiver(ResultReceiver receiver);

    /**
     * Options are combined in the Set passed to search().
     */
    enum Option {
        IGNORE_CASE,
        IGNORE_KANA_TYPE,
        WRAP,
        BACKWARD
    }

    enum Result {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    /**
     * {@link #setResultReceiver(ResultReceiver)} で登録可能な ResultReceiver のインターフェース。
     */
    interface ResultReceiver extends EventListener {
        /**
         * Search の結果/イベントを受け取る
         */
        void onResult(Result result, int numberOfMatches);
    }
}
