package jp.quatenex.common.android.billing.restore.model;

import jp.quatenex.common.android.billing.PG;

/**
 * Which store's purchases to restore; returnParam comes back with the result.
 */
public class RestoreRequest {

	public PG pg = PG.DEFAULT;
	public String returnParam = "";

	@Override
	public String toString() {
		return "RestoreRequest [pg=" + pg + ", returnParam=" + returnParam + "]";
	}
}
