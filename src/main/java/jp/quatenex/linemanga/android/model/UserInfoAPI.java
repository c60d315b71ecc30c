/*
 * Fetches the billing user ID from the reward user-key endpoint, letting I/O and authentication
 * failures from the API client reach the caller.
 */
package jp.quatenex.linemanga.android.model;

import android.content.Context;

import jp.quatenex.linemanga.android.data.BillingUserIdResult;

public class UserInfoAPI extends APIBase {
    public UserInfoAPI(Context context) {
        super(context);
    }

    public BillingUserIdResult getBillingUserId() throws java.io.IOException, jp.quatenex.linemanga.android.exception.AuthException {
        return getAPIClient().fetchObject("/api/reward/get_user_key", BillingUserIdResult.class);
    }
}
