/*
 * Success callback that reports a new highlight's id, returned as a String by the script, to the
 * injector's highlight listener. Nothing is reported for a null id or when no listener is set.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;

class JavaScriptInjector$3 extends SuccessCallback {
    final JavaScriptInjector injector;

    JavaScriptInjector$3(JavaScriptInjector injector) {
        super();
        this.injector = injector;
    }

    @Override
    public final void onSuccess(Object obj) {
        String highlightId = (String) obj;
        if (highlightId != null) {
            if (injector.highlightChangeListener != null) {
                injector.highlightChangeListener.onHighlightAdded(highlightId);
            }

        }
    }
}
