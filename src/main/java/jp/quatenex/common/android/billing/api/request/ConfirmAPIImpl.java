package jp.quatenex.common.android.billing.api.request;

import java.io.IOException;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.common.android.billing.api.util.ParameterUtil;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.commons.SimpleHttpClient;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a purchase's receipt and signature to the confirm URL that its reservation gave, where
 * the shop's server checks the payment. Runs off the UI thread.
 */
public class ConfirmAPIImpl {

	private static BillingLog log = new BillingLog("billing");

	/**
	 * A connection failure answers STATUS_NETWORK and asks for a retry; an unreadable answer
	 * answers STATUS_SERVER, anything else STATUS_UNEXPECTED.
	 */
	public ConfirmResult confirmPurchase(ConfirmInfo ci) {
		HttpUtil.checkApiDelay();
		ConfirmResult result = new ConfirmResult(ci.nhnOrderId);
		SimpleHttpClient client = new SimpleHttpClient();
		try {
			JSONObject json = new JSONObject(client.postText(ci.url, ParameterUtil.makePurchaseConfirmListParam(ci)));
			result.status = json.getInt("status");
			result.message = json.optString("msg", "");
			result.errorCode = json.optString("errorCode", "");
			result.returnParam = json.optString("returnParam", "");
			result.level = json.optString("level", "");
			result.retry = json.optBoolean("retriable", false);
		} catch (IOException e) {
			log.debug("confirmPurchase", e);
			result.status = BillingError.STATUS_NETWORK;
			result.message = "IOException";
			result.retry = true;
		} catch (JSONException e) {
			result.status = BillingError.STATUS_SERVER;
			result.message = "JSONException";
		} catch (Exception e) {
			result.status = BillingError.STATUS_UNEXPECTED;
			result.message = String.valueOf(e);
		} finally {
			client.close();
		}
		return result;
	}
}
