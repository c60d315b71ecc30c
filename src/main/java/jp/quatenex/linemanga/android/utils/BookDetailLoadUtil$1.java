/*
 * Loads a book through BookDetailLoadTask while a non-cancelable progress dialog covers the
 * screen. The dialog is shown in onPreExecute and dismissed in both onCancelled and onPostExecute,
 * so it does not outlive the task. The outcome goes to the listener as onError with the task's
 * exception or onLoaded with the book; with a null listener the outcome is dropped.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.BookDetailLoadTask;

public class BookDetailLoadUtil$1 extends BookDetailLoadTask {
    final BookDetailLoadUtil loadUtil;
    final FragmentManager manager;
    final BookDetailLoadUtil$BookDetailLoadUtilListener listener;

    public BookDetailLoadUtil$1(BookDetailLoadUtil bookDetailLoadUtil, Context context, String bookId, final FragmentManager fragmentManager, BookDetailLoadUtil$BookDetailLoadUtilListener bookDetailLoadUtilListener) {
        super(context, bookId);
        this.loadUtil = bookDetailLoadUtil;
        this.manager = fragmentManager;
        this.listener = bookDetailLoadUtilListener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        BookDetailLoadUtil.dismissProgressDialog(this.manager);
    }

    @Override
    protected void onPostExecute(AsyncResult<Book> result) {
        super.onPostExecute(result);
        BookDetailLoadUtil.dismissProgressDialog(this.manager);
        // hasError alone picks the branch, so a result without an error is passed to onLoaded
        // whatever its data holds.
        if (result.hasError()) {
            if (this.listener != null) {
                this.listener.onError(result.error);
            }
        } else if (this.listener != null) {
            this.listener.onLoaded(result.data);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BookDetailLoadUtil.showProgressDialog(this.manager);
    }
}
