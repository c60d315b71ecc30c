package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;

class JavaScriptInjector$9 extends SuccessCallback {
    final JavaScriptInjector injector;

    JavaScriptInjector$9(JavaScriptInjector injector) {
        super();
        this.injector = injector;
    }

    /**
     * The script result is only formatted into a message string before Log.warn() is called.
     */
    @Override
    public final void onSuccess(Object obj) {
        String result = (String) obj;
        String message = "modifyMediaPlayerForExternal = " + result;
        Log.warn();
    }
}
