/*
 * Converts the JSON string returned by the page-offset script into a Point from its left and top
 * integers. For example, {"left":0,"top":840} becomes Point(0, 840). A null result or malformed
 * JSON yields null.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Point;

import com.google.common.base.Function;

import org.json.JSONException;
import org.json.JSONObject;

class JavaScriptInjector$7 implements Function {
    final JavaScriptInjector injector;

    JavaScriptInjector$7(JavaScriptInjector injector) {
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
            return new Point(object.getInt("left"), object.getInt("top"));
        } catch (JSONException e) {
            return null;
        }
    }
}
