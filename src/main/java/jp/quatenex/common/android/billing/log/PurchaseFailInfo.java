/*
 * Plain record of one failed purchase, filled field by field; extras carries any further key-value
 * data and stays null until something is added.
 */
package jp.quatenex.common.android.billing.log;

import java.util.HashMap;
import java.util.Map;

/**
 * One failed purchase, as written to the fail log.
 */
public class PurchaseFailInfo {

	public long issueTime;
	public String userHash;
	public String orderId;
	public String receipt;
	public String productId;
	public String statusCode;
	public String statusMsg;
	public String confirmUrl;
	public String pgCode;
	public String iabVersion;
	public Map<String, String> extras;

	public void addExtraData(String key, String value) {
		// The map is created on the first call only; a repeated key replaces its earlier value.
		if (extras == null) {
			extras = new HashMap<String, String>();
		}
		extras.put(key, value);
	}
}
