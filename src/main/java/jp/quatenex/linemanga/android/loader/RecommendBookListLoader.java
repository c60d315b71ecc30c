/*
 * Returns the recommended books for one book id, and calls API only when BookListCache holds no
 * list under this loader's key, storing any non-null list it fetches.
 */
package jp.quatenex.linemanga.android.loader;

import jp.quatenex.linemanga.android.task.AsyncResult;
import android.content.Context;

import java.util.List;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.utils.BookListCache;

public class RecommendBookListLoader extends SimpleAsyncTaskLoader {
    
	private AsyncResult<List<Book>> loadRecommendBooks() {
    	AsyncResult<List<Book>> result = new AsyncResult<List<Book>>();
    	try {
    		// The key joins the runtime class name and the id: id 42 gives
    		// "jp.quatenex.linemanga.android.loader.RecommendBookListLoader.42", which keeps it
    		// apart from keys built the same way by other loader classes.
    		String key = String.format("%s.%s", getClass().getName(), bookId);
    		BookListCache cache = BookListCache.getInstance(); 
    		List<Book> books = cache.get(key);
    		if (books == null) {
    			API api = new API(getContext());
        		books = api.getRecommendBookList(bookId);
        		// A null list is not cached, so the next load asks the API again.
        		if (books != null) {
        			cache.put(key, books);
        		}
    		}
    		result.data = books;
    	} catch (Exception e) {
    		result.error = e;
    	}
    	return result;
	}
    
    @Override
    public Object loadInBackground() {
    	return loadRecommendBooks();
    }
	
	private String bookId;
	
	public RecommendBookListLoader(Context context, String bookId) {
		super(context);
		this.bookId = bookId;
	}
}
