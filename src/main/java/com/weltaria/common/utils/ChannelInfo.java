/*
 * Singleton whose getters each read one manifest meta-data value of the current app: CHANNEL_FLAG,
 * CHANNEL_COUNTRY, CHANNEL_AZB or CHANNEL_AB. Every call reads the value afresh and needs
 * UserApp.curApp to be set.
 */
package com.weltaria.common.utils;

import com.weltaria.common.UserApp;

/**
 * The distribution channel values of the app manifest's meta-data.
 */
public class ChannelInfo {
    private static final ChannelInfo instance = new ChannelInfo();

    public static ChannelInfo getInstance() {
        return instance;
    }

    public String getChannelFlag() {
        return CommonUtil.getMetaData(UserApp.curApp(), "CHANNEL_FLAG");
    }

    public String getChannelCountry() {
        return CommonUtil.getMetaData(UserApp.curApp(), "CHANNEL_COUNTRY");
    }

    public String getChannelAzb() {
        return CommonUtil.getMetaData(UserApp.curApp(), "CHANNEL_AZB");
    }

    public String getChannelAb() {
        return CommonUtil.getMetaData(UserApp.curApp(), "CHANNEL_AB");
    }
}
