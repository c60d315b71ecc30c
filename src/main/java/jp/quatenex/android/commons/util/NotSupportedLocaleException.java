package jp.quatenex.android.commons.util;

/**
 * 지원하지 않는 로케일을 지정했을 때 던진다.
 */
public class NotSupportedLocaleException extends Exception {

    public NotSupportedLocaleException(String message) {
        super(message);
    }
}
