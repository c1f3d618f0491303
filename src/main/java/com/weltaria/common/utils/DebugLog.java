/*
 * Writes debug-level logcat lines and tells whether the running app is flagged debuggable.
 */
package com.weltaria.common.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.weltaria.common.UserApp;

public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * True when the app is debuggable.
     */
    public static boolean isDebug() {
        UserApp app = UserApp.curApp();
        // Before a current app exists this returns false instead of failing.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
