/*
 * Builds random strings of ASCII letters and digits, each character drawn on its own from one
 * shared SecureRandom.
 */
package com.briririo.cameramodule.util;

import java.security.SecureRandom;

public class RandomStringUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * length letters and digits.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each pick is uniform over all 62 characters; a length of zero gives an empty string.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
