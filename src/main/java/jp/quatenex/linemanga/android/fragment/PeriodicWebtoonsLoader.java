/*
 * Background loader for PeriodicWebtoonsFragment that fetches the detail data of one series and
 * wraps it in an AsyncResult. The response is accepted only when its isValid check passes.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;

import jp.quatenex.linemanga.android.data.PeriodicWebtoonsResult;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.loader.SimpleAsyncTaskLoader;
import jp.quatenex.linemanga.android.model.WebtoonsAPI;

public class PeriodicWebtoonsLoader extends SimpleAsyncTaskLoader {
    private String webtoonsId;

    public PeriodicWebtoonsLoader(Context context, Bundle bundle) {
        super(context);
        this.webtoonsId = bundle.getString("webtoonsId");
    }

    private AsyncResult<PeriodicWebtoonsResult> loadPeriodicResult() {
        WebtoonsAPI webtoonsAPI = new WebtoonsAPI(getContext());
        AsyncResult periodicWebtoonsAsyncResult = new AsyncResult();
        try {
            PeriodicWebtoonsResult periodic = webtoonsAPI.getPeriodic(this.webtoonsId);
            if (periodic.isValid()) {
                periodicWebtoonsAsyncResult.data = periodic;
            } else {
                // An invalid response is thrown here so that it falls into the same catch as
                // network failures. It then reaches the callbacks as an error rather than as data.
                throw new InvalidResponseException();
            }
        } catch (Exception e) {
            periodicWebtoonsAsyncResult.error = e;
            // The inherited reloadPending flag is set on every failure, including an invalid
            // response.
            this.reloadPending = true;
            e.printStackTrace();
        }
        return periodicWebtoonsAsyncResult;
    }

    @Override
    public Object loadInBackground() {
        return loadPeriodicResult();
    }
}
