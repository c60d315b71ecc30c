/*
 * Calls the per-SNS auth endpoints through the inherited API client, putting the SNS type's code
 * into each path. getAuth tags a non-null result payload with the requested type, and postRevoke
 * posts an empty placeholder body to the revoke path.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;

import jp.quatenex.linemanga.android.data.SnsAuthResult;
import jp.quatenex.linemanga.android.data.SnsRevokeResult;
import jp.quatenex.linemanga.android.data.SnsType;

public class SnsAuthAPI extends APIBase {
	public SnsAuthAPI(Context context) {
		super(context);
	}

	/**
	 * API : SNS認証
	 */
	public SnsAuthResult getAuth(SnsType snsType) throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
		String url = String.format("/api/auth/%s", snsType.getCode());
		SnsAuthResult result = this.getAPIClient().fetchObject(url, SnsAuthResult.class);
		// The payload may be null, so the type is set only when a payload is present, which tells
		// callers which SNS the response belongs to.
		if (result.getResult() != null) {
			result.getResult().setSnsType(snsType);
		}
		return result;
	}

	/**
	 * API : SNS連携解除リクエスト
	 * @param snsType
	 */
	public SnsRevokeResult postRevoke(SnsType snsType) throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
		String url = String.format("/api/auth/%s/revoke", snsType.getCode());
		// A bare Object is posted as the body; the path alone names the SNS to revoke.
		Object obj = new Object();
		SnsRevokeResult result = this.getAPIClient()
				.postObject(url, SnsRevokeResult.class, Object.class, obj);
		return result;
	}
}
