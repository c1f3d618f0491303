/*
 * Checks connectivity through ConnectivityManager's active network. It uses the context passed in
 * or, when that is null, the application context saved by init.
 */
package com.weltaria.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static Context appContext;

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    public static boolean isNetworkConnected(Context ctx) {
        // A null context works only after init. Before init the answer is false.
        Context context = ctx != null ? ctx : appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, means false.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        return isNetworkConnected(ctx);
    }
}
