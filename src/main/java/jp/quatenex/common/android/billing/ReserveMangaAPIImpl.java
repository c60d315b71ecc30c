/*
 * Posts a reservation request to the "api/coin/charge" endpoint and turns the JSON reply into a
 * ReservationResult. Failures do not throw; they become BillingError status codes: 91 for an
 * unknown host after retries, 92 for I/O or JSON parse errors, 99 for anything else.
 */
package jp.quatenex.common.android.billing;

import android.content.Context;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.linemanga.android.utils.APIOkHttpClient;
import jp.quatenex.linemanga.android.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReserveMangaAPIImpl {
    private static final String PARAM_RESERVE_CONFIRM_URL = "confirmUrl";

    private static final String PARAM_RESERVE_ORDER_ID = "orderId";

    private static final String PARAM_RESERVE_EXTRAS = "extras";

    private static final String PARAM_RESERVE_ERROR = "errorCode";

    private static final String PARAM_RESERVE_MSG = "msg";

    private static final String PARAM_RESERVE_STATUS = "status";

    private Context context;
    /**
     * Holds the last caught exception; it is not cleared between calls, so it is logged again
     * after every later call on this instance.
     */
    private Exception mException = null;
    /**
     * Counts retries for the life of the instance, not per call, so after three retries in total
     * further UnknownHostExceptions fail at once with status 91.
     */
    private int retryCount = 0;
    private static final int RETRY_MAX = 3;

    public ReserveMangaAPIImpl(Context context) {
        this.context = context;
    }

    public ReservationResult reservePurchase(HashMap<String, String> paramMap) {
        HttpUtil.checkApiDelay();
        ReservationResult result = new ReservationResult();
        JSONObject json;

        try {
            json = APIOkHttpClient.getInstance(context).postJson("api/coin/charge", paramMap, null);
            // status is required: a missing or non-numeric value throws JSONException and gives
            // status 92; the other fields default to empty text, and extras to null.
            result.status = json.getInt(PARAM_RESERVE_STATUS);
            result.message = json.optString(PARAM_RESERVE_MSG, "");
            result.errorCode = json.optString(PARAM_RESERVE_ERROR, "");
            result.nhnOrderId = json.optString(PARAM_RESERVE_ORDER_ID, "");
            result.extras = getMapFromJson(json.optJSONObject(PARAM_RESERVE_EXTRAS));
            result.confirmUrl = json.optString(PARAM_RESERVE_CONFIRM_URL);
        } catch (UnknownHostException e) {
            mException = e;
            if (retryCount < RETRY_MAX) {
                retryCount++;
                result = reservePurchase(paramMap);
            } else {
                result.status = BillingError.STATUS_NETWORK;
                result.message = "UnknownHostException";
            }
        } catch (IOException e) {
            mException = e;
            result.status = BillingError.STATUS_SERVER;
            result.message = "IOException";
        } catch (JSONException e) {
            mException = e;
            result.status = BillingError.STATUS_SERVER;
            result.message = "JSONException";
        } catch (Exception e) {
            mException = e;
            result.status = BillingError.STATUS_UNEXPECTED;
            result.message = "Exception";
        }

        if (mException != null) {
            DebugLog.log("%s", mException.toString());
        }
        return result;
    }

    /**
     * Converts each value to text with optString, so numbers and nested objects become their
     * string form.
     */
    private Map<String, String> getMapFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Iterator iter = json.keys();
        Map<String, String> map = new HashMap<String, String>();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = json.optString(key);
            map.put(key, value);
        }
        return map;
    }
}
