/*
 * Singleton that reads and writes boolean, long and string values in one private preferences file,
 * opened from the given Context on every call.
 */
package com.weltaria.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file.
 */
public class SharedPreferencesUtil {
    /**
     * Renaming this file hides every value saved earlier, which stays in the old file.
     */
    private static final String PREFS_NAME = "DBT_SDK_Prefs";
    private static final SharedPreferencesUtil instance = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Context ctx, String key, boolean defValue) {
        return prefs(ctx).getBoolean(key, defValue);
    }

    public void setBoolean(Context ctx, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value but a crash right after may lose it.
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    public long getLong(Context ctx, String key, long defValue) {
        return prefs(ctx).getLong(key, defValue);
    }

    public void setLong(Context ctx, String key, long value) {
        prefs(ctx).edit().putLong(key, value).apply();
    }

    public String getString(Context ctx, String key, String defValue) {
        // The default comes back only when the key is absent; a key stored with another type
        // throws ClassCastException.
        return prefs(ctx).getString(key, defValue);
    }

    public void setString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }
}
