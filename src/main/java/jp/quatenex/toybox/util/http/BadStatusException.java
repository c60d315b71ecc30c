/*
 * An IOException for a response whose HTTP status was not a success, with the code kept in
 * statusCode.
 */
package jp.quatenex.toybox.util.http;

import java.io.IOException;

/**
 * 성공이 아닌 HTTP 상태 코드.
 */
public class BadStatusException extends IOException {

    public final int statusCode;

    public BadStatusException(int statusCode) {
        super("bad status : " + statusCode);
        this.statusCode = statusCode;
    }
}
