// Stand-in for the book engine's own WebKit browser ("nflifebrowser", a native renderer that
// can't be had): the answer handle of a JavaScript dialog. The stand-in runs no scripts.
package com.talbeza.android.nflifebrowser.webkit;

public class JsResult {
    private boolean confirmed;

    public final void confirm() {
        confirmed = true;
    }

    public final boolean isConfirmed() {
        return confirmed;
    }
}
