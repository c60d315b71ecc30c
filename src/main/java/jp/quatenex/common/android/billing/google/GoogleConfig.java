package jp.quatenex.common.android.billing.google;

/**
 * Settings of the Google Play plugin.
 */
public final class GoogleConfig {

    /** Request code of Google Play's purchase screen. */
    public static final int requestCodePurchase = 10001;

    /** Unconfirmed purchases are given up after this long (ms): 30 days. */
    public static final long logDeleteTime = 30L * 24 * 60 * 60 * 1000;

    /** Confirms the consumable purchases still owned once billing is set up. */
    public static final boolean restoreAtsetup = true;

    private GoogleConfig() {
    }
}
