/*
 * Sleeps the calling thread for BillingTestConfig.apiDelay milliseconds before a shop API call;
 * ConfirmAPIImpl calls it first.
 */
package jp.quatenex.common.android.billing.api.util;

import jp.quatenex.common.android.billing.test.BillingTestConfig;

public final class HttpUtil {

    private HttpUtil() {
    }

    /** Waits BillingTestConfig.apiDelay before a shop API call. */
    public static void checkApiDelay() {
        if (BillingTestConfig.apiDelay > 0) {
            try {
                Thread.sleep(BillingTestConfig.apiDelay);
            } catch (InterruptedException e) {
                // This puts the interrupt flag back so callers still see it, and the call goes
                // ahead without waiting out the rest of the delay.
                Thread.currentThread().interrupt();
            }
        }
    }
}
