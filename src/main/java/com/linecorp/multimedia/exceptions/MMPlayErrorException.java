/*
 * A checked exception that keeps the player error's two integer codes, what and extra, as public
 * fields and also writes both into its message.
 */
package com.linecorp.multimedia.exceptions;

public class MMPlayErrorException extends Exception {
    public final int what;
    public final int extra;

    public MMPlayErrorException(int what, int extra) {
        this(what, extra, "MMPlayer error what: " + what + " extra: " + extra);
    }

    private MMPlayErrorException(int what, int extra, String message) {
        super(message);
        this.what = what;
        this.extra = extra;
    }
}
