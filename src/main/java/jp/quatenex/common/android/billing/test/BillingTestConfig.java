package jp.quatenex.common.android.billing.test;

/**
 * Test switches of the billing library, all off. virtualPurchase (skip Google Play and confirm a
 * placeholder receipt) is fixed off: no build, start or setting turns it on.
 */
public final class BillingTestConfig {

    public static final boolean virtualPurchase = false;

    /** Consume with a token that fails, to try the retry of unconsumed purchases. */
    public static boolean consumeFail = false;

    /** Seller sent with confirmations, when not empty. */
    public static String seller = "";

    /** Wait (ms) before each shop API call, to try slow servers. */
    public static long apiDelay = 0;

    private BillingTestConfig() {
    }
}
