/*
 * Static lookups about the running app, drawn from manifest meta-data, the package manager, system
 * settings and stored attribution values. Also a singleton that tracks launch tasks by name:
 * registerLauncherTask adds a name, and notifyComplateLauncherTask removes it and logs what is
 * still pending.
 */
package com.weltaria.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.DebugLog;
import com.weltaria.common.utils.SharedPreferencesUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Static facts about the running app, and the launch tasks still pending.
 */
public class UserAppHelper {
    private static final UserAppHelper instance = new UserAppHelper();
    /**
     * A synchronized set, so tasks can be registered and completed from different threads. A name
     * registered twice is held once.
     */
    private final Set<String> pendingLauncherTasks = Collections.synchronizedSet(new HashSet<String>());

    public static UserAppHelper getInstance() {
        return instance;
    }

    public static void LogD(String tag, String msg) {
        DebugLog.log(tag, msg);
    }

    public static UserApp curApp() {
        return UserApp.curApp();
    }

    public void registerLauncherTask(String name, boolean blocking) {
        // The blocking flag only changes the log message.
        pendingLauncherTasks.add(name);
        LogD("DBT-Launcher", "register launch task " + name + (blocking ? " (blocking)" : ""));
    }

    public void notifyComplateLauncherTask(String name, boolean blocking) {
        // Removing a name that was never registered changes nothing.
        pendingLauncherTasks.remove(name);
        LogD("DBT-Launcher", "launch task " + name + " done, pending " + pendingLauncherTasks);
    }

    public static String getUmengAppKey() {
        return CommonUtil.getMetaData(curApp(), "UMENG_APPKEY");
    }

    public static String getUmengChannel() {
        return CommonUtil.getMetaData(curApp(), "UMENG_CHANNEL");
    }

    public static String getAppChannelStatic() {
        // Returns the same value as getUmengChannel.
        return getUmengChannel();
    }

    public static String getVersionName(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // A missing version name becomes an empty string, and so does an unknown package.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static long getFirstInstallTime() {
        try {
            // Milliseconds since the epoch, or 0 if the package cannot be found.
            return curApp().getPackageManager().getPackageInfo(curApp().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    public static String getAppPkgName(Context ctx) {
        return ctx.getPackageName();
    }

    public static String getOsTimeZone(Context ctx) {
        return TimeZone.getDefault().getID();
    }

    public static String getAppType() {
        String type = CommonUtil.getMetaData(curApp(), "APP_TYPE");
        // Apps without APP_TYPE meta-data are treated as games.
        return TextUtils.isEmpty(type) ? AppType.GAME : type;
    }

    public static String getAppsflyerMedia() {
        // Returns an empty string when nothing is stored under AppsflyerMedia.
        return SharedPreferencesUtil.getInstance().getString(curApp(), "AppsflyerMedia", "");
    }

    public static String getAppsflyerCamp() {
        return SharedPreferencesUtil.getInstance().getString(curApp(), "AppsflyerCamp", "");
    }

    public static String getDeviceId(boolean cached) {
        // Returns the Secure ANDROID_ID value, or an empty string if the system has none.
        String id = Settings.Secure.getString(curApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static void showToast(Context ctx, String msg) {
        // Uses the short duration. It must run on a thread with a Looper, usually the main thread.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
