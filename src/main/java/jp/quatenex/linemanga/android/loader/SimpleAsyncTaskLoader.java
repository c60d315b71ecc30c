/*
 * Loader for a single result that keeps the last value it delivered. On a restart it sends that
 * value again, and loads again only when content changed, nothing is cached, or reloadPending was
 * set.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.quatenex.linemanga.android.utils.DebugLog;

public abstract class SimpleAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
	public boolean reloadPending = false;
	private D cachedData;
	
    public SimpleAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
    public void deliverResult(D result) {
        // Results that arrive after a reset are dropped and not cached.
        if (isReset()) {
            return;
        }

        cachedData = result;
		super.deliverResult(result);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        cachedData = null;
    }

    @Override
    protected void onStartLoading() {
    	if (reloadPending) {
    		reloadPending = false;
    		forceLoad();
    	} else {
    		if (cachedData != null) {
                DebugLog.log("deliver Cache data %s", cachedData);
    			deliverResult(cachedData);
    		}
    		// The subclasses here always return a non-null AsyncResult, even on failure, so a
    		// failed result is cached and sent again rather than retried, unless content changed
    		// or reloadPending is set.
    		if (takeContentChanged() || cachedData == null) {
                DebugLog.log("forceLoad");
    			forceLoad();
    		}
    	}
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}
