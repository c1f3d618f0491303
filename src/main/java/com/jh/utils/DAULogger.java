package com.jh.utils;

import android.util.Log;

/** Debug log of the ad rotation. */
public class DAULogger {
    private static final String TAG = "DAU-Debug";

    public static void LogDByDebug(String msg) {
        // Every message is written at debug level under the one tag.
        Log.d(TAG, msg);
    }
}
