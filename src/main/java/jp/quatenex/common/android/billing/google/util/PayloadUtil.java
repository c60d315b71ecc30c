/*
 * Packs the reservation into one developer-payload string for the purchase and unpacks it into a
 * DeveloperPayload when the purchase returns.
 */
package jp.quatenex.common.android.billing.google.util;

import jp.quatenex.common.android.billing.google.model.DeveloperPayload;

/**
 * The developer payload: userHash|orderId|confirmUrl|iabVersion|consumable.
 */
public final class PayloadUtil {

    private static final String SEPARATOR = "|";

    private PayloadUtil() {
    }

    public static String makePayload(String userHash, String orderId, String confirmUrl, String iabVersion, boolean consumable) {
        // For example, ("h", "o1", "url", "3", true) gives "h|o1|url|3|true".
        return userHash + SEPARATOR + orderId + SEPARATOR + confirmUrl + SEPARATOR + iabVersion + SEPARATOR + consumable;
    }

    /**
     * Missing parts (a purchase made without this payload) stay empty.
     */
    public static DeveloperPayload separatePayload(String payload) {
        DeveloperPayload parsed = new DeveloperPayload();
        // Splitting with -1 keeps empty trailing parts, so "h||url|3|" still has 5 parts; null
        // gives 0 parts.
        String[] parts = payload == null ? new String[0] : payload.split("\\|", -1);
        // Any part count other than 5 leaves every field at its default.
        if (parts.length == 5) {
            parsed.userId = parts[0];
            parsed.nhnOrderId = parts[1];
            parsed.confirmUrl = parts[2];
            parsed.iabVersion = parts[3];
            // parseBoolean is true only for "true" (ignoring case); anything else gives false.
            parsed.consumable = Boolean.parseBoolean(parts[4]);
        }
        return parsed;
    }
}
