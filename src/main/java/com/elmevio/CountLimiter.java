/*
 * Enforces a daily cap per key. isUnderLimit compares today's stored count with the online
 * parameter named by the key, and addCount raises that count. Both use two SharedPreferencesUtil
 * entries per key, key_count and key_date. A count whose date is not today reads as zero, so
 * counts restart each local day.
 */
package com.elmevio;

import android.text.TextUtils;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's count per key, capped by the online parameter of the same name (no parameter, no cap).
 */
public class CountLimiter {
    private static final CountLimiter instance = new CountLimiter();

    public static CountLimiter getInstance() {
        return instance;
    }

    public boolean isUnderLimit(String key) {
        String limit = BaseActivityHelper.getOnlineConfigParams(key);
        // An absent or empty parameter means there is no cap at all.
        if (TextUtils.isEmpty(limit)) {
            return true;
        }
        try {
            // With limit "3", counts 0, 1 and 2 pass and the fourth check is refused. A
            // non-numeric limit also ends in true.
            return getTodayCount(key) < Integer.parseInt(limit.trim());
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public void addCount(String key) {
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
        // The date is written along with the count, so a count left from an earlier day restarts
        // at 1 instead of being added to.
        prefs.setLong(UserApp.curApp(), key + "_count", getTodayCount(key) + 1);
        prefs.setString(UserApp.curApp(), key + "_date", today());
    }

    private long getTodayCount(String key) {
        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
        // Dates are compared as yyyyMMdd strings in the device's local time zone.
        if (!today().equals(prefs.getString(UserApp.curApp(), key + "_date", ""))) {
            return 0;
        }
        return prefs.getLong(UserApp.curApp(), key + "_count", 0);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    }
}
