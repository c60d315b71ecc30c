/*
 * Single callback for any book status change, fed by BookStatusObserver.
 */
package jp.quatenex.linemanga.android.download;

import jp.quatenex.linemanga.android.data.Book;

public interface SimpleBookStatusListener {
    void onBookStatusChanged(Book book);
}
