package jp.quatenex.common.android.billing.model;

import jp.quatenex.common.android.billing.BillingError;

/**
 * The confirm URL's answer for an order: status 0 when the payment is accepted. retry asks to
 * send the confirmation again.
 */
public class ConfirmResult {

    public final String orderId;
    public int status = BillingError.STATUS_UNEXPECTED;
    public String message = "";
    public String errorCode = "";
    public String returnParam = "";
    public String level = "";
    public boolean retry;

    public ConfirmResult(String orderId) {
        this.orderId = orderId;
    }

    public boolean isSucceed() {
        return status == BillingError.SUCCESS;
    }

    @Override
    public String toString() {
        return "ConfirmResult [orderId=" + orderId + ", status=" + status + ", message=" + message + ", errorCode=" + errorCode + ", retry=" + retry + "]";
    }
}
