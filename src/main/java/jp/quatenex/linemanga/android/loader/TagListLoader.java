/*
 * Paged loader for the books under one tag, built like ResultListLoader but standing alone. Each
 * background load fetches the next page, and deliverResult appends it to the held results. While
 * the loader is started, the consumer receives a new list with all items gathered so far plus the
 * tag's string extras. onStartLoading sends held results again without fetching, and loads page 1
 * only when nothing is held.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class TagListLoader extends AsyncTaskLoader {

    private String tag;
    public Exception error;

    public ResultList<Item> results;

    public TagListLoader(Context context, String tag) {
        super(context);
        this.tag = tag;
        this.results = null;
    }

    private ResultList<Item> loadTagBooks() {
        ResultList<Item> result = null;
        // With no results held this is page 1; after that it is the held list's current page plus
        // one.
        int nextPage = this.results == null ? 1 : this.results.getCurrentPage() + 1;
        try {
            result = new API(getContext()).getTagBookList(this.tag, nextPage);
        } catch (Exception e) {
            // On failure null is returned, so the held pages stay and are sent again, while error
            // keeps the exception.
            this.error = e;
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void deliverTagResults(ResultList<Item> results) {
        if (results != null) {
            if (this.results == null) {
                this.results = results;
            } else {
                this.results.addAll(results);
            }
        }

        if (isStarted()) {
        if (this.results != null) {
            ResultList<Item> tagResults = new ResultList<Item>(this.results);
            // tagName is always copied onto the delivered list, and bannerImage only when the held
            // list contains that key.
            tagResults.putString("tagName", this.results.getString("tagName"));
            if (this.results.containsKey("bannerImage")) {
                tagResults.putString("bannerImage", this.results.getString("bannerImage"));
            }
            super.deliverResult(tagResults);
        } else {
            super.deliverResult(null);
        }
        }
    }

    @Override
    public void deliverResult(Object data) {
        deliverTagResults((ResultList<Item>)data);
    }

    @Override
    public Object loadInBackground() {
        return loadTagBooks();
    }

    @Override
    protected void onReset() {
        super.onReset();
        DebugLog.trace();
        onStopLoading();
        // Dropping the pages makes the next start fetch page 1 again.
        this.results = null;
    }
    
    @Override
    protected void onStartLoading() {
        DebugLog.trace();
        if (this.results != null) {
            deliverTagResults(null);
        } else {
            forceLoad();
        }
    }	

	@Override
	protected void onStopLoading() {
		DebugLog.trace();
		cancelLoad();
	}
}
