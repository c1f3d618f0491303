package com.weltaria.common.privacy;

import com.weltaria.common.ConfigPrefs;

public class DeviceIdPolicy {

    /**
     * Whether the device id may be sent; the online switch isSendDeviceId, on by default.
     */
    public static boolean isEnabled() {
        // A missing or empty switch means on. Any value other than "1" or "true" turns it off.
        return ConfigPrefs.getBoolean("isSendDeviceId", true);
    }
}
