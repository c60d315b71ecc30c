package com.linecorp.ads.sdk.android;

import android.content.Context;
import android.webkit.WebViewClient;

/** The web view client of the SDK's pages. */
public abstract class GingerbreadWebViewClient extends WebViewClient {
    protected final Context context;

    public GingerbreadWebViewClient() {
        this(null);
    }

    public GingerbreadWebViewClient(Context context) {
        this.context = context;
    }
}
