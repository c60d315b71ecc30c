package jp.quatenex.common.android.billing;

import java.util.Map;

/**
 * The shop server's reservation: status 0 with the order id and the URL that confirms its
 * payment, or the status, error code and message that refused it.
 */
public class ReservationResult {

    public int status = BillingError.STATUS_UNEXPECTED;
    public String message = "";
    public String errorCode = "";
    public String nhnOrderId = "";
    public Map<String, String> extras;
    public String confirmUrl = "";

    public boolean isSucceed() {
        return status == BillingError.SUCCESS;
    }

    @Override
    public String toString() {
        return "ReservationResult [status=" + status + ", message=" + message + ", errorCode=" + errorCode + ", orderId=" + nhnOrderId
                + ", confirmUrl=" + confirmUrl + "]";
    }
}
