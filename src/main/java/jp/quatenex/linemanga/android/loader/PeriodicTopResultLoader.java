/*
 * Fetches the periodic top result from PeriodicAPI in the background, and wraps it, or the
 * exception thrown while fetching it, in an AsyncResult that SimpleAsyncTaskLoader caches and
 * delivers.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;

import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.data.PeriodicTopResult;
import jp.quatenex.linemanga.android.model.PeriodicAPI;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class PeriodicTopResultLoader extends SimpleAsyncTaskLoader {
    
	private AsyncResult<PeriodicTopResult> loadTopResult() {
        // This result object is returned even on failure, so a caller has to check error before it
        // reads data.
        AsyncResult<PeriodicTopResult> result = new AsyncResult<PeriodicTopResult>();
        try {
        	PeriodicTopResult topResult = new PeriodicAPI(getContext()).getTop();
        	result.data = topResult;
        } catch (Exception e) {
        	result.error = e;
        	if (AppConfig.DEBUG) e.printStackTrace();
        }
        return result;
	}
    
    @Override
    public Object loadInBackground() {
    	return loadTopResult();
    }

	protected PeriodicTopResultLoader(Context context) {
		super(context);
	}
}
