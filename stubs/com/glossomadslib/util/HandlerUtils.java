// Stand-in for the Glossom ads library's handler helpers (com.glossomadslib, not served): the
// members that the Adfurikun SDK calls, by the (minified) names it uses.
package com.glossomadslib.util;

import android.app.Activity;
import android.os.Handler;

public class HandlerUtils {

    public static void a(Handler handler, Runnable task) {
        if (handler != null && task != null) {
            handler.post(task);
        }
    }

    public static void a(Handler handler, Runnable task, long delayMillis) {
        if (handler != null && task != null) {
            handler.postDelayed(task, delayMillis);
        }
    }

    /** Removes the task from the handler's queue. */
    public static void b(Handler handler, Runnable task) {
        if (handler != null && task != null) {
            handler.removeCallbacks(task);
        }
    }

    /** Runs the task on the activity's UI thread. */
    public static void post(Activity activity, Runnable task) {
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
