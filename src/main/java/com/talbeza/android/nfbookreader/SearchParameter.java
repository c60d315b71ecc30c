/*
 * Immutable holder for the three arguments of SearchManager.search; the options set is kept by
 * reference as passed.
 */
package com.talbeza.android.nfbookreader;

import java.util.Set;

/**
 * 検索に渡す値を表す値オブジェクト。
 */
public final class SearchParameter {
    public final String query;
    public final int startPosition;
    public final Set<SearchManager.Option> options;

    public SearchParameter(String query, int startPosition, Set<SearchManager.Option> options) {
        this.query = query;
        this.startPosition = startPosition;
        this.options = options;
    }
}
