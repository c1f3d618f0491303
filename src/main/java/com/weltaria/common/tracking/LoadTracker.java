/*
 * Measures named loads with the elapsed-realtime clock. start records a time for a name, and
 * finish removes it and logs the milliseconds since.
 */
package com.weltaria.common.tracking;

import android.os.SystemClock;

import com.weltaria.common.utils.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs how long each named load took.
 */
public class LoadTracker {
    private static final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public static void start(String name) {
        // A repeated start for the same name overwrites the earlier time.
        startTimes.put(name, SystemClock.elapsedRealtime());
    }

    public static void finish(String name) {
        // The entry is removed, so a second finish, or a finish without a start, logs nothing.
        Long start = startTimes.remove(name);
        if (start != null) {
            DebugLog.log("DBT-LoadTracker", name + " loaded in " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
