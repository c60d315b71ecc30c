/*
 * Base for paged list loaders: each background load returns one ResultList page, deliverResult
 * appends that page to the list held in results, and while the loader is started the whole list
 * gathered so far goes to the consumer. Subclasses work out the next page from getCurrentPage()
 * and report a failure by setting error.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.utils.DebugLog;

public abstract class ResultListLoader<D> extends AsyncTaskLoader {
	
	public ResultList<D> results;
	public Exception error;

	public ResultListLoader(Context context) {
		super(context);
		clearResults();
	}

	private void clearResults() {
		this.results = null;
		this.error = null;
	}
	
	public void appendResults(ResultList<D> results) {
		if (results != null) {
			if (this.results == null) {
				this.results = results;
			} else {
				this.results.addAll(results);
			}
		}
		if (isStarted()) {
			// The consumer gets a new ResultList instance built from the gathered list, or null if
			// no page has loaded yet.
			super.deliverResult(this.results == null ? null : new ResultList<D>(this.results));
		}
	}
	
	public final boolean hasNext() {
		return this.results == null ? false : this.results.hasNext();
	}
	
	public final int getCurrentPage() {
		return this.results == null ? 0 : this.results.getCurrentPage();
	}
	
	public final boolean hasError() {
		return this.error != null;
	}

	@Override
	public void deliverResult(Object results) {
		// A failed load delivers null, which leaves the held pages as they are and sends them
		// again.
		appendResults((ResultList) results);
	}

	@Override
	protected void onReset() {
		super.onReset();
		DebugLog.trace();
		onStopLoading();
			
		clearResults();
	}

	@Override
	protected void onStartLoading() {
		DebugLog.trace();
		if (this.results != null) {
			appendResults(null);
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
