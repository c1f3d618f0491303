/*
 * Small Android helpers that read from a Context: dp-to-pixel conversion, the screen width, the
 * app's label and a manifest meta-data value as text.
 */
package com.weltaria.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CommonUtil {

    public static int dip2px(Context ctx, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getAppName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /**
     * A value of the app manifest's meta-data, "" when absent.
     */
    public static String getMetaData(Context ctx, String key) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares none, so a missing bundle and a missing
            // key both end in "".
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf renders non-string meta-data values, such as numbers or booleans, as
            // text.
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
