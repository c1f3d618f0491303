/*
 * Decrypts Base64 text with AES in CBC mode. It takes the key and IV as UTF-8 strings and returns
 * the UTF-8 plaintext.
 */
package com.weltaria.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The config server's response encoding: AES/CBC/PKCS5Padding over UTF-8, in Base64.
 */
public class CipherUtil {

    public static String decrypt(String base64, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must encode to 16, 24 or 32 bytes and the IV to 16 bytes, otherwise init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        // A wrong key or damaged data usually shows up here as a padding error. Every failure is
        // passed on to the caller.
        byte[] plain = cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
