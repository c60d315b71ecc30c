/*
 * Fetches the latest unique book for one book id through API on a background thread, and when
 * shouldUpdateShelf is set passes that book to BookShelf.updateNextBook; the book or the caught
 * exception comes back in an AsyncResult, which SimpleAsyncTaskLoader caches and delivers.
 */
package jp.quatenex.linemanga.android.loader;

import jp.quatenex.linemanga.android.task.AsyncResult;
import android.content.Context;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.model.BookShelf;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class LatestUniqueBookDetailLoader extends SimpleAsyncTaskLoader {
    
	private String bookId;
	private boolean shouldUpdateShelf = false;
	
    public LatestUniqueBookDetailLoader(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
        // Every construction sets this flag, so each load that fetches a book without throwing
        // also updates the shelf.
        shouldUpdateShelf = true;
    }
    
	private AsyncResult<Book> loadLatestUniqueBook() {
        final API api = new API(getContext());
        
        AsyncResult<Book> result = new AsyncResult<Book>();
        try {
			Book book = api.getLatestUniqueBook(bookId);
			result.data = book;
			if (shouldUpdateShelf) {
				BookShelf shelf = new BookShelf(getContext());
				shelf.updateNextBook(book);
			}
		} catch (Exception e) {
			result.error = e;
			if (AppConfig.DEBUG) e.printStackTrace();
		}
        return result;
	}
    
    @Override
    public Object loadInBackground() {
    	return loadLatestUniqueBook();
    }
}
