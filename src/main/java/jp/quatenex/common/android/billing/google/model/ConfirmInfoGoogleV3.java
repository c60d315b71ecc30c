package jp.quatenex.common.android.billing.google.model;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.model.ConfirmInfo;

/**
 * A Google Play purchase to confirm: the receipt (signed data) and signature, and the product and
 * purchase token that consume it afterwards.
 */
public class ConfirmInfoGoogleV3 extends ConfirmInfo {

    public final String productId;
    public final String purchaseToken;
    public final boolean consumable;
    /** Confirmed without Google Play (BillingTestConfig.virtualPurchase): nothing to consume. */
    public boolean virtualConfirm;

    public ConfirmInfoGoogleV3(String url, String nhnOrderId, String userId, String signedData, String signature, PG pg,
                               String iabVersion, String productId, String purchaseToken, boolean consumable) {
        super(pg);
        this.url = url;
        this.nhnOrderId = nhnOrderId;
        this.userId = userId;
        this.signedData = signedData;
        this.signature = signature;
        this.iabVersion = iabVersion;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.consumable = consumable;
    }
}
