package com.briririo.smarthome.framework.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passwords and request signatures travel as upper-case MD5 hex digests.
 */
public class PasswordEncryptor {

    /** The MD5 of the UTF-8 text as 32 upper-case hex digits. */
    public static String encrypt(String text) {
        return md5(text, "UTF-8");
    }

    static String md5(String text, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName(charset)));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
