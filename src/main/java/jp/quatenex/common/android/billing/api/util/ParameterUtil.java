/*
 * Builds the request parameters for the billing server's reservation, purchase-confirm and
 * restore-confirm calls, and the JSON body for uploading failed-purchase logs. Each builder reads
 * fields from its model object and always sends the fixed app store code "GOOGLE". Confirm
 * requests can also carry flags taken from the static BillingTestConfig. Every builder logs its
 * output through the shared log before returning it.
 */
package jp.quatenex.common.android.billing.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.commons.LanguageTagBuilder;
import jp.quatenex.common.android.billing.commons.StringUtils;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.restore.model.RestoreReceipt;
import jp.quatenex.common.android.billing.test.BillingTestConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterUtil {

	private static final String RESERVE_GOOGLE_CODE = "GOOGLE";
	private static final String RESERVE_USER_HASH = "userHash";
	private static final String RESERVE_PRODUCT_ID = "productId";
	private static final String RESERVE_APPSTORE_CODE = "appStoreCode";
	private static final String RESERVE_APPSTORE_LOCATION = "location";
	private static final String RESERVE_PG_CODE = "pgCode";
	private static final String RESERVE_LANGUAGE = "language";
	private static final String RESERVE_RETURN_PARAM = "returnParam";
	private static final String RESERVE_RECEIVER = "receiverUserHash";
	private static final String RESERVE_REDIRECT_URL = "redirectUrl";
	

	/**
	 * The tag must be at most 23 characters, because the BillingLog constructor throws on longer
	 * tags and class initialisation would fail.
	 */
	public static BillingLog log = new BillingLog("billing");

	@Deprecated
	public static ArrayList<NameValuePair> makeReservationListParam(
			PurchaseInfo purchaseInfo) {
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair(RESERVE_USER_HASH,
				purchaseInfo.userHash));
		paramList.add(new BasicNameValuePair(RESERVE_PRODUCT_ID,
				purchaseInfo.productId));
		paramList.add(new BasicNameValuePair(RESERVE_APPSTORE_CODE,
				RESERVE_GOOGLE_CODE));
		paramList.add(new BasicNameValuePair(RESERVE_APPSTORE_LOCATION,
				purchaseInfo.appstoreLocation));
		paramList.add(new BasicNameValuePair(RESERVE_PG_CODE, purchaseInfo.pg
				.toString()));
		paramList.add(new BasicNameValuePair(RESERVE_LANGUAGE, LanguageTagBuilder.build(purchaseInfo.locale)));
		if (purchaseInfo.returnParam.length() > 0) {
			paramList.add(new BasicNameValuePair(RESERVE_RETURN_PARAM,
					purchaseInfo.returnParam));
		}
		if (purchaseInfo.receiverUser.length() > 0) {
			paramList.add(new BasicNameValuePair(RESERVE_RECEIVER,
					purchaseInfo.receiverUser));
		}
		if (purchaseInfo.redirectUrl.length() > 0) {
			paramList.add(new BasicNameValuePair(RESERVE_REDIRECT_URL,
					purchaseInfo.redirectUrl));
		}

		setAddtionalListParam(paramList, purchaseInfo.apiParam);

		log.debug("makeReservationListParam : " + paramList);
		return paramList;
	}

	@Deprecated
	public static JSONObject makeReservationJSonParam(PurchaseInfo purchaseInfo) {
		JSONObject params = new JSONObject();
		try {
			params.put(RESERVE_USER_HASH, purchaseInfo.userHash);
			params.put(RESERVE_PRODUCT_ID, purchaseInfo.productId);
			params.put(RESERVE_APPSTORE_CODE, RESERVE_GOOGLE_CODE);
			params.put(RESERVE_APPSTORE_LOCATION, purchaseInfo.appstoreLocation);
			params.put(RESERVE_PG_CODE, purchaseInfo.pg.toString());
			params.put(RESERVE_LANGUAGE, LanguageTagBuilder.build(purchaseInfo.locale));
			if (purchaseInfo.returnParam.length() > 0) {
				params.put(RESERVE_RETURN_PARAM, purchaseInfo.returnParam);
			}
			if (purchaseInfo.receiverUser.length() > 0) {
				params.put(RESERVE_RECEIVER, purchaseInfo.receiverUser);
			}
			if (purchaseInfo.redirectUrl.length() > 0) {
				params.put(RESERVE_REDIRECT_URL, purchaseInfo.redirectUrl);
			}
			Set<String> keys = purchaseInfo.apiParam.keySet();
			for (String key : keys) {
				params.put(key, purchaseInfo.apiParam.get(key));
			}

		} catch (JSONException e) {
		}
		log.debug("makeReservationJSonParam : " + params.toString());
		return params;
	}

	private static final String PURCHASE_APPSTORE_CODE = "appStoreCode";
	private static final String PURCHASE_RECEIPT = "receipt";
	private static final String PURCHASE_SIGNATURE = "signature";
	private static final String PURCHASE_PING_CODE = "pgCode";
	private static final String PURCHASE_USER_HASH = "userHash";
	private static final String PURCHASE_IAB_VERSION = "iabVersion";
	private static final String PURCHASE_IGNORE_RECEIPT = "ignoreReceipt";
	private static final String PURCHASE_SELLER = "seller";

	/**
	 * The user hash comes from confirmInfo.userId, and the receipt is the signed data.
	 * ignoreReceipt=true is added only while BillingTestConfig.virtualPurchase is set. seller is
	 * added only when the test config gives a non-empty value.
	 */
	public static ArrayList<NameValuePair> makePurchaseConfirmListParam(ConfirmInfo confirmInfo) {
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair(PURCHASE_USER_HASH, confirmInfo.userId));
		paramList.add(new BasicNameValuePair(PURCHASE_APPSTORE_CODE, RESERVE_GOOGLE_CODE));
		paramList.add(new BasicNameValuePair(PURCHASE_RECEIPT, confirmInfo.signedData));
		paramList.add(new BasicNameValuePair(PURCHASE_SIGNATURE, confirmInfo.signature));
		paramList.add(new BasicNameValuePair(PURCHASE_PING_CODE, confirmInfo.pg.toString()));
		paramList.add(new BasicNameValuePair(PURCHASE_IAB_VERSION, confirmInfo.iabVersion));
		if (BillingTestConfig.virtualPurchase) {
			paramList.add(new BasicNameValuePair(PURCHASE_IGNORE_RECEIPT, "true"));
		}

		if (StringUtils.isNotEmpty(BillingTestConfig.seller)) {
			paramList.add(new BasicNameValuePair(PURCHASE_SELLER, BillingTestConfig.seller));
		}

		log.debug("makeConfirmListParam param : " + paramList);
		return paramList;
	}

	/**
	 * Appends every entry of the additional map as a parameter.
	 * @param paramList
	 * @param additionalParam
	 */
	private static void setAddtionalListParam(ArrayList<NameValuePair> paramList, Map<String, String> additionalParam) {
		// Pairs follow the map's key iteration order, so the order depends on the Map
		// implementation the caller passes.
		Set<String> keys = additionalParam.keySet();
		for (String key : keys) {
			paramList.add(new BasicNameValuePair(key, additionalParam.get(key)));
		}
	}


	private static final String RESTORE_PARAM_RECEIPTS = "receipts";
	private static final String RESTORE_PARAM_SIGNATURES = "signatures";
	/**
	 * Receipts are URL-encoded before joining, so a comma inside a receipt becomes %2C and cannot
	 * be mistaken for the separator. Signatures are joined as they are. For example, receipts ["a
	 * b", "c"] produce "a+b,c".
	 */
	public static ArrayList<NameValuePair> makeRestoreConfirmListParam(RestoreReceipt receipts) {
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		
		paramList.add(new BasicNameValuePair(PURCHASE_APPSTORE_CODE, RESERVE_GOOGLE_CODE));
		paramList.add(new BasicNameValuePair(RESTORE_PARAM_RECEIPTS, makeListToString(receipts.receipts, true)));
		paramList.add(new BasicNameValuePair(RESTORE_PARAM_SIGNATURES, makeListToString(receipts.signatures, false)));
		paramList.add(new BasicNameValuePair(PURCHASE_IAB_VERSION, receipts.iabVersion));

		log.debug("makeRestoreConfirmListParam param : " + paramList);
		return paramList;
	}

	/**
	 * A comma is added only once the string built so far is non-empty. So ["", "x"] gives "x",
	 * ["x", ""] gives "x," and an empty list gives "". Encoding with UTF-8 is supported on every
	 * Java platform, so the catch is not reached in practice.
	 */
	private static String makeListToString(List<String> signatures, boolean encode) {
		String listStr = "";
		for (String value : signatures) {
			if (StringUtils.isNotEmpty(listStr)) {
				listStr += ",";
			}
			if (encode) {
				try {
					listStr += URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				listStr += value;
			}
		}
		return listStr;
	}

	private static final String LOG_BUNDLE_ID = "bundleId";
	private static final String LOG_APPSTORE_CODE = "appStoreCode";
	private static final String LOG_PURCHASE_LOGS = "purchaseLogs";
	
	/**
	 * Produces {bundleId, appStoreCode: "GOOGLE", purchaseLogs: [...]}. Each element of
	 * purchaseLogs is built by makeFailInfoToJson.
	 */
	public static JSONObject makeErrorLogJSonParam(String bundleId, List<PurchaseFailInfo> list) {
		JSONObject params = new JSONObject();
		try {
			params.put(LOG_BUNDLE_ID, bundleId);
			params.put(LOG_APPSTORE_CODE, RESERVE_GOOGLE_CODE);
			params.put(LOG_PURCHASE_LOGS, makeFailInfoToJson(list));

		} catch (JSONException e) {
			log.error("makeErrorLogJSonParam", e);
		}
		log.debug("makeErrorLogJSonParam : " + params.toString());
		return params;
	}

	
	private static final String LOG_USER_HASH = "userHash";
	private static final String LOG_ORDER_ID = "orderId";
	private static final String LOG_RECEIPT = "receipt";
	private static final String LOG_PRODUCT_ID = "productId";
	private static final String LOG_ISSUE_TIME = "issueTime";
	private static final String LOG_STATUS_CODE = "statusCode";
	private static final String LOG_STATUS_MSG = "statusMsg";
	private static final String LOG_CONFIRM_URL = "confirmUrl";
	private static final String LOG_PG_CODE = "pgCode";
	private static final String LOG_IAB_VERSION = "iabVersion";
	private static final String LOG_EXTRAS = "extras";
	
	/**
	 * Each failure becomes one object with fixed keys. extras is included only when the map is
	 * non-null and non-empty, and it is nested as an object built from that map. Any exception
	 * ends the loop, and the entries already added are returned.
	 */
	private static JSONArray makeFailInfoToJson(List<PurchaseFailInfo> list) {
		JSONArray array = new JSONArray();
		try {
			for (PurchaseFailInfo info : list) {
				JSONObject obj = new JSONObject();
				obj.put(LOG_USER_HASH, info.userHash);
				obj.put(LOG_ORDER_ID, info.orderId);
				obj.put(LOG_RECEIPT, info.receipt);
				obj.put(LOG_PRODUCT_ID, info.productId);
				obj.put(LOG_ISSUE_TIME, info.issueTime);
				obj.put(LOG_STATUS_CODE, info.statusCode);
				obj.put(LOG_STATUS_MSG, info.statusMsg);
				obj.put(LOG_CONFIRM_URL, info.confirmUrl);
				obj.put(LOG_PG_CODE, info.pgCode);
				obj.put(LOG_IAB_VERSION, info.iabVersion);
				if (info.extras != null && info.extras.size() > 0) {
					JSONObject objExtra = new JSONObject(info.extras);
					obj.put(LOG_EXTRAS, objExtra);
				}
				array.put(obj);
			}
		} catch (Exception e) {
			log.error("makeFailInfoToJson", e);
		}
		return array;
	}

	
	private static JSONArray makeExtraInfoToJSon(Map<String, String> additionalParam) {
		JSONArray array = new JSONArray();
		try {
			Set<String> keys = additionalParam.keySet();
			for (String key : keys) {
				JSONObject obj = new JSONObject();
				obj.put(key, additionalParam.get(key));
				array.put(obj);
			}
		} catch (Exception e) {
			log.error("makeExtraInfoToJSon", e);
		}
		return array;
	}
}
