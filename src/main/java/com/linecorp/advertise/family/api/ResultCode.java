/*
 * Enumerates request outcomes, each with a fixed integer in the public code field and an English
 * message built by getMessage.
 */
package com.linecorp.advertise.family.api;

public enum ResultCode {
    /**
     * Only SUCCESS uses 0; the 1000s describe server responses, such as a timeout or no ads, and
     * the 2000s describe local conditions, such as FAIL_2002 for no network.
     */
    SUCCESS(0),
    FAIL_1001(1001),
    FAIL_1002(1002),
    FAIL_1003(1003),
    FAIL_1004(1004),
    FAIL_2001(2001),
    FAIL_2002(2002),
    FAIL_2003(2003),
    FAIL_2004(2004);

    public final int code;
    ResultCode(int value) {
        this.code = value;
    }

    /**
     * Get Result-Code Message.
     *
     * @return the Message String.
     */
    public final java.lang.String getMessage(){
        String vResultMessage = "";
        // A new constant needs its own case here, otherwise getMessage returns an empty string for
        // it.
        switch (this) {
            case SUCCESS:
                vResultMessage = "success";
                break;
            case FAIL_1001:
                vResultMessage = "Server response time out.";
                break;
            case FAIL_1002:
                vResultMessage = "Server response error";
                break;
            case FAIL_1003:
                vResultMessage = "Server response parsing error";
                break;
            case FAIL_1004:
                vResultMessage = "Server returns no ads.";
                break;
            case FAIL_2001:
                vResultMessage = "Not initialized.";
                break;
            case FAIL_2002:
                vResultMessage = "Network is not available.";
                break;
            case FAIL_2003:
                vResultMessage = "Parameter error.";
                break;
            case FAIL_2004:
                vResultMessage = "No more ads available.";
                break;
        }
        return vResultMessage;
    }

}
