package jp.quatenex.common.android.billing.restore.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The receipts and signatures of the purchases to restore, sent together for confirmation.
 */
public class RestoreReceipt {

	public final String iabVersion;
	public final List<String> receipts = new ArrayList<String>();
	public final List<String> signatures = new ArrayList<String>();

	public RestoreReceipt(String iabVersion) {
		this.iabVersion = iabVersion;
	}

	public void addReceiptInfo(String receipt, String signature) {
		receipts.add(receipt);
		signatures.add(signature);
	}
}
