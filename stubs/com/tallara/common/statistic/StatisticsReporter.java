// Stand-in for the analytics platforms, which cannot be had here: each event, with its parameters
// and platforms, is written to the Android log under the tag DBT-Statistics.
package com.tallara.common.statistic;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

public class StatisticsReporter {
    public static final String TAG = "DBT-Statistics";

    public static void report(String eventId, HashMap<String, Object> params, int[] platforms) {
        Log.i(TAG, eventId + " " + params + " " + Arrays.toString(platforms));
    }

    public static void report(String eventId, int[] platforms) {
        Log.i(TAG, eventId + " " + Arrays.toString(platforms));
    }

    public static void reportEvent(String eventId, String jsonParams, int[] platforms) {
        Log.i(TAG, eventId + " " + jsonParams + " " + Arrays.toString(platforms));
    }
}
