/*
 * Verifies the user and, when the feature flag is on, refreshes the user's region on a background
 * thread. The RegionInfo or the exception is reported through an AsyncResult.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

/**
 * verifyユーザ、地域情報更新
 */
public class LineVerifyAndRegionUpdateTask extends AsyncTask<Void, Void, AsyncResult<RegionInfo>> {
    private Context context;
    public LineVerifyAndRegionUpdateTask (Context context) {
        this.context = context;
    }

    @Override
    protected AsyncResult<RegionInfo> doInBackground(Void... voids) {
        return verifyAndUpdateRegion();
    }

    private AsyncResult<RegionInfo> verifyAndUpdateRegion() {
        DebugLog.trace();
        API api = new API(context);
        AsyncResult<RegionInfo> result = new AsyncResult<>();
        try {
            boolean verify = api.verifyUser();
            DebugLog.log("verify = " + verify);
            // A false verification is turned into an AuthException. It then reaches the caller as
            // an error, and the region update is skipped.
            if(!verify){
                throw new AuthException();
            }

            // With the feature off, a verified user gets a result with neither data nor error.
            if (AppConfig.isFeatureEnabled()) {
                result.data = api.updateRegion();
            }

        } catch (Exception ex) {
            result.error = ex;
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
