package jp.quatenex.common.android.billing;

/**
 * Settings of the billing library.
 */
public final class BillingConfig {

    private BillingConfig() {
    }

    /** Debug logging; off in this build. */
    public static boolean isDebug() {
        return false;
    }
}
