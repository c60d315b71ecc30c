/*
 * Checks on a background thread whether the user can make a bulk purchase. It verifies the user,
 * optionally refreshes region info, then reads the coin balance, and returns everything in an
 * AsyncResult. Any stage that throws stores the exception in error and returns at once, so later
 * stages are skipped. A failed verification becomes an AuthException.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;

/**
 * 一括購入用コイン残量チェック
 */
public class BulkPurchaseCheckCoinTask extends AsyncTask<Void, Void, AsyncResult<BulkPurchaseCheckCoinTask.CheckCoinResult>> {

    private Context context;

    /**
     * Holds regionInfo and coinData. coinData stays null when the region check ends the task
     * early.
     */
    public class CheckCoinResult {
        public RegionInfo regionInfo;
        public CoinData coinData;
    }

    public BulkPurchaseCheckCoinTask(Context context) {
        this.context = context;
    }

    @Override
    protected AsyncResult<CheckCoinResult> doInBackground(Void... voids) {
        AsyncResult<CheckCoinResult> result = new AsyncResult<>();
        DebugLog.trace();
        API api = new API(context);
        CheckCoinResult checkCoinResult = new CheckCoinResult();

        try {
            boolean verify = api.verifyUser();
            DebugLog.log("verify = " + verify);
            if (!verify) {
                throw new AuthException();
            }
        } catch (Exception ex) {
            result.error = ex;
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }
            return result;
        }

        if (AppConfig.isFeatureEnabled()) {
            try {
                checkCoinResult.regionInfo = api.updateRegion();
                DebugLog.log("regionCode:%s isServicingRegion:%b isChangeRegion:%b"
                        , checkCoinResult.regionInfo.getRegionCode(), checkCoinResult.regionInfo.isServicingRegion(), checkCoinResult.regionInfo.isChangeRegion());

                // When the region changed or is not serviced, the result carries only regionInfo
                // and the coin balance is never fetched, so callers must check coinData for null.
                if (checkCoinResult.regionInfo.isChangeRegion() || !checkCoinResult.regionInfo.isServicingRegion()) {
                    result.data = checkCoinResult;
                    return result;
                }

            } catch (Exception ex) {
                result.error = ex;
                if (AppConfig.debugEnabled) {
                    ex.printStackTrace();
                }
                return result;
            }
        }

        try {
            checkCoinResult.coinData = api.getCoinData();

            // data is set only after getCoinData succeeds. If it fails, only error is filled.
            result.data = checkCoinResult;

        } catch (Exception ex) {
            result.error = ex;
            if (AppConfig.debugEnabled) {
                ex.printStackTrace();
            }

        }

        return result;
    }
}
