/*
 * The Application subclass, which publishes itself through curApp once onCreate runs and tracks
 * the launcher activity through lifecycle callbacks. It also holds a process-wide interstitial
 * switch and reads and writes ints in the default SharedPreferences.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.weltaria.common.utils.DebugLog;

/**
 * The game's application: keeps the running instance, its launcher activity and the interstitial flag.
 */
public class UserApp extends Application {
    /**
     * Null until onCreate runs, so static helpers that call curApp before then get null.
     */
    private static UserApp instance;
    /**
     * Kept only in memory, so each new process starts with interstitials allowed.
     */
    private static boolean allowShowInter = true;
    private Activity mainAct;

    public static UserApp curApp() {
        return instance;
    }

    public static void LogD(String tag, String msg) {
        DebugLog.log(tag, msg);
    }

    public static void setAllowShowInter(boolean allow) {
        allowShowInter = allow;
    }

    public static boolean isAllowShowInter() {
        return allowShowInter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the callbacks are registered, so curApp already works for the first activity.
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Intent intent = activity.getIntent();
                // Only an activity started with the MAIN action and the LAUNCHER category counts
                // as the main one. A later such activity replaces it.
                if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    mainAct = activity;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the tracked activity itself is destroyed. Other activities
                // going away leave it set.
                if (activity == mainAct) {
                    mainAct = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Null before the launcher activity is created and after it is destroyed.
     */
    public Activity getMainAct() {
        return mainAct;
    }

    public void setSharePrefParamIntValue(String key, int value) {
        // apply writes to disk asynchronously, but the new value can be read at once within the
        // same process.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(key, value).apply();
    }

    public int getSharePrefParamIntValue(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, defValue);
    }
}
