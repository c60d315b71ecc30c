package jp.quatenex.linemanga.android.exception;

import java.io.IOException;

/**
 * The server asks for an action instead of an answer: errorCode 990001 (update the app) or 990002 (maintenance).
 * It is an IOException: like a failed request, the call gives no answer.
 */
public class ServerActionException extends IOException {

    public String errorCode;

    public ServerActionException(String message) {
        super(message);
    }
}
