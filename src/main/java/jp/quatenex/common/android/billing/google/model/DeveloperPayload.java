package jp.quatenex.common.android.billing.google.model;

/**
 * The reservation that travels with a Google Play purchase as its developer payload.
 */
public class DeveloperPayload {

    public String userId = "";
    public String nhnOrderId = "";
    public String confirmUrl = "";
    public String iabVersion = "";
    public boolean consumable;

    @Override
    public String toString() {
        return "DeveloperPayload [userId=" + userId + ", orderId=" + nhnOrderId + ", confirmUrl=" + confirmUrl + ", iabVersion=" + iabVersion
                + ", consumable=" + consumable + "]";
    }
}
