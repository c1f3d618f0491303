/*
 * Eagerly created singleton that reads the language code of the Context's current configuration
 * locale, such as "en".
 */
package com.weltaria.common.utils;

import android.content.Context;

public class LocaleUtils {
    private static final LocaleUtils instance = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return instance;
    }

    public String getLanguage(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getLanguage();
    }
}
