/*
 * Success callback that reports the id returned after an extra highlight is added to the
 * injector's highlight listener. A null id or a missing listener is ignored.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;

class JavaScriptInjector$4 extends SuccessCallback {
    final JavaScriptInjector injector;

    JavaScriptInjector$4(JavaScriptInjector injector) {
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
