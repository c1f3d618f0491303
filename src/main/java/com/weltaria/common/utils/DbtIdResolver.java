package com.weltaria.common.utils;

import android.content.Context;

public class DbtIdResolver {

    /**
     * The app's id under the proxy, the manifest meta-data DBT_ID.
     */
    public static String resolve(Context ctx) {
        // Empty, never null, when DBT_ID is missing.
        return CommonUtil.getMetaData(ctx, "DBT_ID");
    }
}
