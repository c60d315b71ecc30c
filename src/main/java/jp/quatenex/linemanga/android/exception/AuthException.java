package jp.quatenex.linemanga.android.exception;

/**
 * The server refused the user's token (status 403, error code 20001): the app logs out.
 */
public class AuthException extends Exception {

    public AuthException() {
    }

    public AuthException(String message) {
        super(message);
    }
}
