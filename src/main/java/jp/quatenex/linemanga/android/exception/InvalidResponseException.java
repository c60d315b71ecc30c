package jp.quatenex.linemanga.android.exception;

/**
 * The server answered with a status other than 200; errorCode is its error code, -1 when it gave none.
 */
public class InvalidResponseException extends Exception {

    public int errorCode = -1;

    public InvalidResponseException() {
    }

    public InvalidResponseException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
