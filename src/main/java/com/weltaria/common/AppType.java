package com.weltaria.common;

/**
 * The kinds of host app, as given by the manifest meta-data APP_TYPE.
 */
public final class AppType {
    /**
     * This is also the value used when APP_TYPE is missing or empty.
     */
    public static final String GAME = "GAME";
    public static final String SDK = "SDK";
    public static final String APP = "APP";

    private AppType() {
    }
}
