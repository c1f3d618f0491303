/*
 * Serves remote configuration values through one facade over LocalOnlineConfig and
 * OnlineConfigManager, with FirebaseConfig as a last lookup. init wires both backends to the
 * context, refresh reloads the local one and starts the manager's periodic sync, and the static
 * readers query the sources in a fixed precedence. The time, time-zone and sync-state methods
 * delegate to OnlineConfigManager's singleton.
 */
package com.weltaria.common.pEdrp;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.weltaria.common.UserAppHelper;
import com.weltaria.common.utils.DebugLog;
import com.weltaria.common.utils.FirebaseConfig;

import java.util.Locale;
import java.util.Map;

public class OnlineConfig {

    private static OnlineConfig instance;
    private static final Object lock = new Object();
    private static boolean initialized;

    private OnlineConfig() {
    }

    public static OnlineConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OnlineConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Runs its body once per process; later calls return the existing instance without creating
     * new request queues. Each backend gets its own Volley queue, and no fetch starts here:
     * refresh must be called for OnlineConfigManager to begin syncing.
     */
    public static OnlineConfig init(Context ctx) {
        if (initialized) {
            return instance;
        }
        LocalOnlineConfig.init(ctx, Volley.newRequestQueue(ctx));
        OnlineConfigManager.init(ctx, Volley.newRequestQueue(ctx));
        initialized = true;
        return init(ctx, null);
    }

    public OnlineConfig refresh() {
        LocalOnlineConfig.getInstance().refresh();
        OnlineConfigManager.getInstance().startOnlineConfig();
        return instance;
    }

    /**
     * Returns the first non-empty value from the manager, then LocalOnlineConfig, then
     * FirebaseConfig. If all three are empty, the last lookup's result is returned as is, so
     * callers may get an empty string or null.
     */
    public static String getParam(String key) {
        String out = OnlineConfigManager.getConfigValue(key);
        if (!TextUtils.isEmpty(out)) {
            UserAppHelper.LogD("DBT-OnlineParams", String.format(Locale.ENGLISH, "从【%s配置】获取到配置参数  (%s=%s)", "新", key, out));
            return out;
        }

        out = LocalOnlineConfig.getParam(key);
        if (!TextUtils.isEmpty(out)) {
            UserAppHelper.LogD("DBT-OnlineParams", String.format(Locale.ENGLISH, "从【%s配置】获取到配置参数  (%s=%s)", "旧", key, out));
            return out;
        }

        out = FirebaseConfig.getValue(key);
        if (!TextUtils.isEmpty(out)) {
            UserAppHelper.LogD("DBT-OnlineParams", String.format(Locale.ENGLISH, "从【%s配置】获取到配置参数  (%s=%s)", "Firebase", key, out));
            return out;
        }
        UserAppHelper.LogD("DBT-OnlineParams", String.format(Locale.ENGLISH, "未获取到配置参数 (%s)", key));
        return out;
    }

    public static Map<String, String> getAllParams() {
        Map<String, String> allMap = LocalOnlineConfig.getInstance().getAllParams();
        // Manager entries are put after local ones, so on a shared key the manager wins; e.g.
        // local a=1 and manager a=2 yield a=2.
        allMap.putAll(OnlineConfigManager.getInstance().getAllParams());
        if (DebugLog.isDebug()) {
            DebugLog.log("DBT-OnlineParams", "Get merged all online config params = " + allMap.toString().replace("\n", "\\n"));
        }

        return allMap;
    }

    @Deprecated
    public static OnlineConfig init(Context ctx, RequestQueue requestQueue) {
        instance = OnlineConfig.getInstance();
        return instance;
    }

    public static long getServerTime() {
        return OnlineConfigManager.getInstance().getServerTime();
    }

    @Deprecated
    public String getTimeZoneOffset() {
        // Fixed value that ignores the time zone stored by the manager.
        return "+8";
    }

    public String getServerTimeZone() {
        return OnlineConfigManager.getInstance().getServerTimeZone();
    }

    public boolean isSyncFinished() {
        return OnlineConfigManager.getInstance().isSyncFinished();
    }

    public boolean triggerSync() {
        return OnlineConfigManager.getInstance().triggerSync();
    }
}
