package jp.quatenex.linemanga.android.exception;

/**
 * The server asks for an action instead of an answer: errorCode 990001 (update the app) or 990002 (maintenance).
 */
public class ServerActionException extends Exception {

    public String errorCode;

    public ServerActionException(String message) {
        super(message);
    }
}
