/*
 * Describes a billing failure as one integer status built from a step number and a two-digit code,
 * plus a free-text message and a map of reasons. The step constants supply the hundreds place, and
 * the STATUS_* constants the lower two digits.
 */
package jp.quatenex.common.android.billing;

import java.util.HashMap;
import java.util.Map;

public class BillingError {

    public static final int STEP_PREPARE = 1;
    public static final int STEP_RESERVE = 2;
    public static final int STEP_PURCHASE = 3;
    public static final int STEP_CONFIRM = 4;
    /**
     * Shares the value 3 with STEP_PURCHASE, so getStep() returns 3 for both.
     */
    public static final int STEP_RESTORE = 3;
    public static final int STEP_UNKNOWN = 5;

    public static final int STATUS_PREPARE_INVALID = 1;
    public static final int STATUS_PREPARE_PROGRESS = 2;

    public static final int STATUS_RESERVE_FAIL = 1;
    public static final int STATUS_RESERVE_REJECT = 2;

    public static final int STATUS_PURCHASE_FAIL = 1;
    public static final int STATUS_PURCHASE_CANCEL = 2;

    public static final int STATUS_CONFIRM_FAIL = 1;
    public static final int STATUS_CONFIRM_LATER = 2;

    public static final int STATUS_RESTORE_FAIL = 1;

    public static final int STATUS_AUTH = 93;
    public static final int STATUS_SERVER = 92;
    public static final int STATUS_NETWORK = 91;
    public static final int STATUS_UNEXPECTED = 99;
    public static final int SUCCESS = 0;

    public static final int STATUS_CODE_RESERVATION_REJECT = 202;
    public static final int STATUS_CODE_PURCHASE_CANCEL = 302;
    public static final int STATUS_CODE_CONFIRM_FAIL = 401;
    public static final int STATUS_CODE_CONFIRM_HOLD = 402;
    public static final int STATUS_CODE_CONSUME_FAIL = 523;
    public static final int STATUS_MARKET_UNUSABLE = 21;
    public static final int STATUS_CONFIRM_FAIL_DATA = 22;
    public static final int STATUS_CONSUME_FAIL = 23;

    public int status = 0;
    public String statusMessage = "";
    public final Map<String, String> reasonMap = new HashMap<String, String>();

    public BillingError(int type, int code) {
        setStatusCode(type, code);
    }

    public BillingError(int type, int code, String reason) {
        setStatusCode(type, code);
        // Keys the reason by the combined status as text, for example "101" for step 1, code 1.
        addReason("" + status, reason);
    }

    public BillingError(int type, int code, String key, String reason) {
        setStatusCode(type, code);
        addReason(key, reason);
    }

    public void addReason(String key, String reason) {
        reasonMap.put(key, reason);
    }

    /**
     * Formats step and code as "%d%02d": step 3 with code 2 gives "302", so status is 302. A
     * negative code such as -1 gives "3-1", which fails to parse and falls back to 599.
     */
    public void setStatusCode(int type, int code) {
        try {
            status = Integer.valueOf(String.format("%d%02d", type, code));

        } catch (Exception e) {
            status = Integer.valueOf(String.format("%d%02d", STEP_UNKNOWN, STATUS_UNEXPECTED));
        }
    }

    /**
     * Integer division keeps the hundreds place, so 302 gives 3; a code above 99, such as step 1
     * with 202, makes status 1202 and step 12.
     */
    public int getStep() {
        return status / 100;
    }

    @Override
    public String toString() {
        return "BillingError [status=" + status + ", statusMessage=" + statusMessage + ", reasonMap=" + reasonMap + "]";
    }
}
