/*
 * Callback receiving either the load failure or the loaded book.
 */
package jp.quatenex.linemanga.android.utils;

import jp.quatenex.linemanga.android.data.Book;

public interface BookDetailLoadUtil$BookDetailLoadUtilListener {
    void onError(Exception exception);

    void onLoaded(Book book);
}
