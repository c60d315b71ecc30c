/*
 * Callbacks that BookStatusObserver invokes with the Book taken from a local broadcast.
 */
package jp.quatenex.linemanga.android.download;

import jp.quatenex.linemanga.android.data.Book;

public interface BookStatusListener {
    void onDownloadFinished(Book book);

    void onAddedToBookshelf(Book book);

    void onTermExpired(Book book);
}
