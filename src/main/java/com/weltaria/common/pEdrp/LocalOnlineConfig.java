/*
 * Loads into memory the parameters stored by the earlier config version. init keeps the
 * application context and calls refresh, which parses the JSON from preferences, and getParam
 * reads the result statically. The map is concurrent, so reads can run while refresh rebuilds it.
 */
package com.weltaria.common.pEdrp;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltaria.common.UserAppHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parameters kept by the earlier config version: the JSON object in onlineSp under onlineJson.
 */
public class LocalOnlineConfig {
    public static String prefsName = "onlineSp";
    public static String configJsonKey = "onlineJson";
    private static final LocalOnlineConfig instance = new LocalOnlineConfig();
    private Context appContext;
    private final Map<String, String> params = new ConcurrentHashMap<>();

    public static LocalOnlineConfig init(Context ctx, RequestQueue requestQueue) {
        instance.appContext = ctx.getApplicationContext();
        instance.refresh();
        return instance;
    }

    public static LocalOnlineConfig getInstance() {
        return instance;
    }

    public void refresh() {
        // Cleared first, so a missing context, an empty entry or unreadable JSON all leave no
        // parameters.
        params.clear();
        if (appContext == null) {
            return;
        }
        String strJson = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(configJsonKey, "");
        if (TextUtils.isEmpty(strJson)) {
            return;
        }
        try {
            // A JSON value that is not an object fails this cast and ends in the catch below.
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(strJson);
            for (String key : jsonObject.keySet()) {
                JsonElement element = jsonObject.get(key);
                // Primitives keep their plain text, so 5 gives "5". Arrays and objects are kept as
                // JSON text, such as "[1,2]".
                params.put(key, element.isJsonPrimitive() ? element.getAsString() : element.toString());
            }
        } catch (Exception e) {
            UserAppHelper.LogD("DBT-OnlineParams", "old config json unreadable: " + e);
        }
    }

    public static String getParam(String key) {
        // A null or unknown key gives an empty string, never null.
        String value = key == null ? null : instance.params.get(key);
        return value == null ? "" : value;
    }

    public Map<String, String> getAllParams() {
        // Returns a copy, so callers cannot change the stored parameters.
        return new HashMap<>(params);
    }
}
