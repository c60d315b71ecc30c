/*
 * Holds an application Context, converting any context it is given to the application context, and
 * exposes that context's cache directory and package name.
 */
package jp.quatenex.toybox.system;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class AppContext {
    protected final Context context;

    
    /**
     * Leaves context null, so both getters throw NullPointerException on such an instance.
     */
    public AppContext() {
        this.context = null;
    }


    public AppContext(final Context context) {
        this.context = context instanceof Application ? context : context.getApplicationContext();
    }


    public final File getCacheDirectory() {
        return context.getCacheDir();
    }


    public final String getPackageName() {
        return context.getPackageName();
    }
}
