/*
 * One entry in the download queue: the book, a progress marker (1 queued, 100 started, 0 cancel
 * requested) and whether a button tap cancelled it.
 */
package jp.quatenex.linemanga.android.service;

import jp.quatenex.linemanga.android.data.Book;

public class DownloadServiceItem {

    public Book book;
    public Integer progress;
    public boolean cancelled;

    public final String getBookId() {
        return book == null ? null : book.id;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }
}
