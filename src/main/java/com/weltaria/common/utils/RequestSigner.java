/*
 * Two text encodings for building requests: a compact Base64 form of a JSON payload, and an MD5
 * digest of text as hex.
 */
package com.weltaria.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RequestSigner {

    /**
     * URL-safe Base64 of the UTF-8 text, without padding or line wraps.
     */
    public static String encodeData(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned so %02x always gives two digits; byte
                // -1 becomes "ff", not a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
