/*
 * Runs a text search across chapters one at a time. Each chapter reports asynchronously the page
 * numbers that match, and a cursor into that array steps through them before the search moves on
 * to the adjacent chapter. The query is normalized once, when the search starts, according to the
 * case and kana options, and found pages and errors go to the registered ResultReceiver. While a
 * chapter lookup is outstanding, awaitingResults makes search, findNext and findPrevious return
 * without doing anything, and cancel causes any late result to be dropped.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.SearchManager;

import java.util.Set;

public final class EPUBSearchManager implements SearchManager {

    public interface ChapterManager {
        PaginatedChapter getChapterAt(int index);
        PaginatedChapter getAdjacentChapter(PaginatedChapter chapter, LogicalDirection direction, boolean wrap);
        void clearChapters();
    }

    private final ChapterManager chapterManager;
    private SearchManager.ResultReceiver resultReceiver;

    /**
     * searchActive is true from a successful search start until cancel; awaitingResults is true
     * while findMatchPages has not yet called back.
     */
    private boolean searchActive, awaitingResults;

    private String query, normalizedQuery;
    private Set<SearchManager.Option> options;
    /**
     * startChapter marks where the search began, so hopping between chapters stops on returning to
     * it; it is cleared once any chapter yields matches.
     */
    private PaginatedChapter startChapter, currentChapter;
    private int[] matchPages; // 現在の章で一致したページ番号
    private int matchIndex; // matchPages基準のインデックス

    public EPUBSearchManager(ChapterManager chapterManager) {
        this.chapterManager = chapterManager;
    }

    @Override
    public void setResultReceiver(SearchManager.ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    /** ひらがなをカタカナに変換する。 */
    private static String toKatakana(String text) {
        StringBuilder builder =  new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (('\u3041' <= c && c <= '\u3096') || ('\u309d' <= c && c <= '\u309e')) {
                c = (char)(c + 0x60); // ひらがな→カタカナ
            }
            builder.append(c);
        }
        return builder.toString();
    }

    @Override
    public void search(String query, int startPage, Set<SearchManager.Option> options) {
        // A new search is ignored, not queued, while a chapter lookup is pending.
        if (awaitingResults) { return; }

        cancel();

        PaginatedChapter chapter = chapterManager.getChapterAt(startPage);
        // A page that maps to no chapter reports ERROR, after cancel has already cleared the
        // previous search.
        if (chapter == null) { reportError(); return; }
        searchActive = true;
        this.options = options;
        startChapter = currentChapter = chapter;

        String normalizedQuery = query;
        // The two strings are normalized in opposite directions: query becomes lower case and
        // hiragana, normalizedQuery becomes upper case and katakana, and both are passed to the
        // chapter.
        if (options.contains(Option.IGNORE_CASE)) {
            query = query.toLowerCase();
            normalizedQuery = normalizedQuery.toUpperCase();
        }
        if (options.contains(Option.IGNORE_KANA_TYPE)) {
            StringBuilder builder =  new StringBuilder(query.length());
            for (int i = 0; i < query.length(); ++i) {
                char c = query.charAt(i);
                // Shifting by 0x60 moves a character from the katakana block to the matching
                // hiragana character; toKatakana applies the reverse shift.
                if (('\u30a1' <= c && c <= '\u30f6') || ('\u30fd' <= c && c <= '\u30fe')) {
                    c = (char)(c - 0x60); // カタカナ→ひらがな
                }
                builder.append(c);
            }
            query = builder.toString();
            normalizedQuery = toKatakana(normalizedQuery);
        }

        this.query = query;
        this.normalizedQuery = normalizedQuery;

        if (options.contains(Option.BACKWARD)) {
            searchFromPage(startPage, LogicalDirection.BACKWARD);
        } else {
            searchFromPage(startPage, LogicalDirection.FORWARD);
        }
    }

    private void searchFromPage(int startPage, LogicalDirection direction) {
        awaitingResults = true;
        matchPages = null;
        currentChapter.findMatchPages(query, normalizedQuery, new MatchPageNosCallback(startPage, direction));
    }

    private void searchNextChapter(LogicalDirection direction) {
        PaginatedChapter chapter = chapterManager.getAdjacentChapter(
          currentChapter, direction, options.contains(SearchManager.Option.WRAP));
        if (chapter == null || chapter == startChapter) {
            notifyResult(SearchManager.Result.NOT_FOUND, Integer.MIN_VALUE);
        } else {
            currentChapter = chapter;
            switch (direction) {
                // These sentinel start pages make the callback pick the first match going forward
                // and the last match going backward.
                case FORWARD: searchFromPage(Integer.MIN_VALUE, direction); break;
                case BACKWARD: searchFromPage(Integer.MAX_VALUE, direction); break;
            }
        }
    }

    @Override
    public void findNext() {
        if (!searchActive) { reportError(); return; }
        if (awaitingResults) { return; }

        // Stays within the current chapter's matches until the last one is passed, then searches
        // the next chapter from its first match.
        if (matchPages == null || matchIndex + 1 >= matchPages.length) {
            searchNextChapter(LogicalDirection.FORWARD);
        } else {
            ++matchIndex;
            showMatch();
        }
    }

    @Override
    public void findPrevious() {
        if (!searchActive) { reportError(); return; }
        if (awaitingResults) { return; }

        // Moving back past the first match searches the previous chapter, starting from its last
        // match.
        if (matchPages == null || matchIndex <= 0) {
            searchNextChapter(LogicalDirection.BACKWARD);
        } else {
            --matchIndex;
            showMatch();
        }
    }

    @Override
    public void cancel() {
        searchActive = false;
        query = normalizedQuery = null;
        options = null;
        startChapter = currentChapter = null;
        matchPages = null;
        chapterManager.clearChapters();
    }

    private void showMatch() {
        // The chapter receives both query forms and the index into its own matches; the receiver
        // gets the page that holds that match.
        currentChapter.searchState = new Renderer.SearchState(query, normalizedQuery, matchIndex);
        notifyResult(SearchManager.Result.FOUND, matchPages[matchIndex]);
    }

    private void reportError() {
        notifyResult(SearchManager.Result.ERROR, Integer.MIN_VALUE);
    }

    private void notifyResult(SearchManager.Result result, int page) {
        if (resultReceiver != null) { resultReceiver.onResult(result, page); }
    }

    final class MatchPageNosCallback implements ResultCallback<int[]> {

        private final int startPage;
        private final LogicalDirection direction;

        @Override
        public void onResult(int[] pages) {
            // Cleared before the active check, so a result that arrives after cancel still lets
            // new searches start.
            awaitingResults = false;
            if (!searchActive) { return; }

            if (pages.length != 0) {
                startChapter = null;
                matchPages = pages;
                boolean vanish = false;
                // Backward selects the last page at or before startPage, and forward the first
                // page at or after it. For pages {3, 7, 12} and startPage 5, forward selects index
                // 1 (page 7) and backward index 0 (page 3). If no page qualifies, vanish stays
                // true and the search moves to the adjacent chapter, as it does for an empty
                // array.
                if (direction == LogicalDirection.BACKWARD) {
                    if (startPage == Integer.MIN_VALUE) {
                        matchIndex = 0;
                    } else {
                        vanish = true;
                        for (int i = pages.length - 1; i >= 0; --i) {
                            if (pages[i] <= startPage) {
                                matchIndex = i;
                                vanish = false;
                                break;
                            }
                        }
                    }
                } else {
                    // A forward search that starts at Integer.MAX_VALUE selects the last match
                    // directly.
                    if (startPage == Integer.MAX_VALUE) {
                        matchIndex = pages.length - 1;
                    } else {
                        vanish = true;
                        for (int i = 0; i < pages.length; ++i) {
                            if (pages[i] >= startPage) {
                                matchIndex = i;
                                vanish = false;
                                break;
                            }
                        }
                    }
                }
                if (!vanish) {
                    showMatch();
                    return;
                }
            }
            searchNextChapter(direction);
        }

        public MatchPageNosCallback(int startPage, LogicalDirection direction) {
            this.startPage = startPage;
            this.direction = direction;
        }
    }

}
