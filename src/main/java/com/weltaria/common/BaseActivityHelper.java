/*
 * Static helpers for activities. They cover online parameters, screen size, the clipboard, event
 * reporting, file URIs, manifest values and the version the app was first installed with.
 */
package com.weltaria.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tallara.common.statistic.StatisticsReporter;
import com.weltaria.common.pEdrp.OnlineConfig;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.DebugLog;
import com.weltaria.common.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.HashMap;

public class BaseActivityHelper {

    public static String getOnlineConfigParams(String key) {
        return OnlineConfig.getParam(key);
    }

    /**
     * Pixel sizes come from the current resources, so width and height swap with orientation.
     */
    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static void copyMsgToClipboard(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries an empty label.
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    public static void onEvent(String eventId, String value) {
        // The value is sent under the single parameter name "value".
        HashMap<String, Object> params = new HashMap<>();
        params.put("value", value);
        StatisticsReporter.report(eventId, params, new int[]{1});
    }

    public static Uri getFileUri(Context ctx, File file) {
        return Uri.fromFile(file);
    }

    public static String getAdzConfigAppId() {
        return CommonUtil.getMetaData(UserApp.curApp(), "ADZ_CONFIG_APPID");
    }

    public static int getAppDebugStatic() {
        // Returns 1 in debug mode and 0 otherwise.
        return DebugLog.isDebug() ? 1 : 0;
    }

    /**
     * The version name seen on the first run.
     */
    public static String getInstallVersion(Context ctx) {
        // The first call stores the running version name. Later calls return that stored value
        // unchanged, even after an update.
        String version = SharedPreferencesUtil.getInstance().getString(ctx, "DBT_InstallVersion", "");
        // If the version name could not be read, an empty string is stored and the lookup is
        // retried on the next call.
        if (TextUtils.isEmpty(version)) {
            version = UserAppHelper.getVersionName(ctx);
            SharedPreferencesUtil.getInstance().setString(ctx, "DBT_InstallVersion", version);
        }
        return version;
    }
}
