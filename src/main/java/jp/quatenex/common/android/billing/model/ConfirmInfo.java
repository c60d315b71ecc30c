package jp.quatenex.common.android.billing.model;

import jp.quatenex.common.android.billing.PG;

/**
 * What the confirm URL is sent to prove a payment: the store's signed receipt and its signature.
 */
public class ConfirmInfo {

    public final PG pg;
    public String url;
    public String nhnOrderId;
    public String userId;
    public String signedData;
    public String signature;
    public String iabVersion;

    public ConfirmInfo(PG pg) {
        this.pg = pg;
    }
}
