/*
 * Returns the books of one series, taking them from BookListCache when a list is stored under this
 * loader's key, and otherwise fetching them from API and caching any non-null list.
 */
package jp.quatenex.linemanga.android.loader;

import jp.quatenex.linemanga.android.task.AsyncResult;
import android.content.Context;

import java.util.List;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.utils.BookListCache;

public class SeriesBookListLoader extends SimpleAsyncTaskLoader {
    
	private AsyncResult<List<Book>> loadSeriesBooks() {
    	AsyncResult<List<Book>> result = new AsyncResult<List<Book>>();
    	try {
    		// The key is the runtime class name plus the id: series id 7 gives
    		// "jp.quatenex.linemanga.android.loader.SeriesBookListLoader.7".
    		String key = String.format("%s.%s", getClass().getName(), seriesId);
    		BookListCache cache = BookListCache.getInstance(); 
    		List<Book> books = cache.get(key);
    		if (books == null) {
    			API api = new API(getContext());
        		books = api.getSeriesBookList(seriesId);
        		// A null list is left out of the cache so that a later load tries the API again;
        		// exceptions go to error without being printed.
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
    	return loadSeriesBooks();
    }
	
	private String seriesId;
	
	public SeriesBookListLoader(Context context, String seriesId) {
		super(context);
		this.seriesId = seriesId;
	}
}
