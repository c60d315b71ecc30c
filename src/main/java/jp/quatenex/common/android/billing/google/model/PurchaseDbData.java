package jp.quatenex.common.android.billing.google.model;

/**
 * A stored purchase whose confirmation (step 3) or consumption (step 4) has not finished; time is
 * when it was stored (ms).
 */
public class PurchaseDbData {

    public final ConfirmInfoGoogleV3 ci;
    public final int purchaseStep;
    public final long time;

    public PurchaseDbData(ConfirmInfoGoogleV3 ci, int purchaseStep, long time) {
        this.ci = ci;
        this.purchaseStep = purchaseStep;
        this.time = time;
    }

    @Override
    public String toString() {
        return "PurchaseDbData [orderId=" + ci.nhnOrderId + ", productId=" + ci.productId + ", purchaseStep=" + purchaseStep + ", time=" + time + "]";
    }
}
