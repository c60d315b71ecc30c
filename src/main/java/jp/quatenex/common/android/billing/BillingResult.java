package jp.quatenex.common.android.billing;

/**
 * How a purchase ended: result is true when it was paid and confirmed. error carries the status
 * and the message to show (status 0 on success); returnParam is the caller's own value.
 */
public class BillingResult {

    public final boolean result;

    public final String returnParam;

    public final BillingError error;

    public BillingResult(boolean result, String returnParam, BillingError error) {
        this.result = result;
        this.returnParam = returnParam;
        this.error = error;
    }

    @Override
    public String toString() {
        return "BillingResult [result=" + result + ", returnParam=" + returnParam + ", error=" + error + "]";
    }
}
