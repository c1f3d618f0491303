// Stand-in for Firebase Remote Config, which cannot be reached here: no value is ever fetched.
package com.weltaria.common.utils;

public class FirebaseConfig {

    /**
     * The fetched value of the key; nothing is fetched here, so always "".
     */
    public static String getValue(String key) {
        return "";
    }
}
