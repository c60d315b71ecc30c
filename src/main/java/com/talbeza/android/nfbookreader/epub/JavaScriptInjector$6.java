/*
 * Converts the JSON string returned by the bookmark script into WebView.BookmarkData. For example,
 * {"nodeIndex":12,"offset":5} becomes BookmarkData(12, 5, null). A null result or JSON lacking
 * either integer yields null.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.base.Function;

import org.json.JSONException;
import org.json.JSONObject;

class JavaScriptInjector$6 implements Function {
    final JavaScriptInjector injector;

    JavaScriptInjector$6(JavaScriptInjector injector) {
        this.injector = injector;
    }

    @Override
    public final Object apply(Object obj) {
        String json = (String) obj;
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return new WebView.BookmarkData(object.getInt("nodeIndex"), object.getInt("offset"), null);
        } catch (JSONException e) {
            return null;
        }
    }
}
