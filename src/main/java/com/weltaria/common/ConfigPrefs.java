package com.weltaria.common;

import android.text.TextUtils;

import com.weltaria.common.pEdrp.OnlineConfig;

/**
 * Switches kept as online-config parameters: "1" or "true" is on.
 */
public class ConfigPrefs {

    public static boolean getBoolean(String key, boolean defValue) {
        String value = OnlineConfig.getParam(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        // Any other non-empty value is off, so "0", "false" and "yes" all give false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
