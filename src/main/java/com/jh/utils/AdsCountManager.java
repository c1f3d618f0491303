/*
 * Keeps daily counters per key in the private dau_ads_count preferences. Each counter is stored
 * beside a key_day date, so a counter from an earlier day reads as zero. canReqMaxNum checks a
 * platform's comma-separated timesLimit against counters named by zone type, platform id and slot
 * index.
 */
package com.jh.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jh.config.AdPlatDistribConfig;
import com.weltaria.common.UserApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Daily counts of ad requests, fills, shows and clicks, kept in SharedPreferences. */
public class AdsCountManager {
    private static final String PREFS_NAME = "dau_ads_count";
    private static final String DAY_SUFFIX = "_day";
    private static AdsCountManager instance;

    public static synchronized AdsCountManager getInstance() {
        if (instance == null) {
            instance = new AdsCountManager();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return UserApp.curApp().getSharedPreferences(PREFS_NAME, 0);
    }

    private String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * An earlier day's value is not cleared here. It is ignored until setNumCount overwrites it.
     */
    private synchronized int getNumCount(String key) {
        SharedPreferences prefs = getPrefs();
        if (!TextUtils.equals(prefs.getString(key + DAY_SUFFIX, ""), today())) {
            return 0;
        }
        return prefs.getInt(key, 0);
    }

    public synchronized void setNumCount(String key) {
        // Starts from zero on a new day, so the first call of a day stores 1.
        int count = getNumCount(key) + 1;
        getPrefs().edit().putString(key + DAY_SUFFIX, today()).putInt(key, count).apply();
    }

    public boolean canReqMaxNum(AdPlatDistribConfig platConfig, int adzType) {
        // No config or no timesLimit means no limit.
        if (platConfig == null || TextUtils.isEmpty(platConfig.timesLimit)) {
            return true;
        }
        String[] limits = platConfig.timesLimit.split(",");
        // At most four slots are read, and later entries are ignored.
        for (int i = 0; i < limits.length && i < 4; i++) {
            int limit;
            try {
                limit = Integer.parseInt(limits[i].trim());
            } catch (NumberFormatException e) {
                // An empty or non-numeric entry counts as zero, which disables that slot.
                limit = 0;
            }
            // With timesLimit "5,,3", adzType 1 and platId 108: slot 0 refuses at 5 on key
            // "1_108_0", slot 1 is skipped, and slot 2 refuses at 3 on "1_108_2".
            if (limit > 0 && getNumCount(adzType + "_" + platConfig.platId + "_" + i) >= limit) {
                DAULogger.LogDByDebug("canReqMaxNum platId " + platConfig.platId + " reached limit " + i + " : " + limit);
                return false;
            }
        }
        return true;
    }
}
