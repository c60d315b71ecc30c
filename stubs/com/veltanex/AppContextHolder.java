// Stand-in for the ad request library's holder of the application context (com.veltanex, whose
// source is not in this project): getContext() gives the running application.
package com.veltanex;

import android.app.ActivityThread;
import android.content.Context;

public class AppContextHolder {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
