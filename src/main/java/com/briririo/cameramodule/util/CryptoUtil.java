package com.briririo.cameramodule.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device passwords come from the cloud as Base64 of AES/CBC/PKCS5Padding, with the key the
 * SHA-256 of the key text and the IV the MD5 of the IV text (both UTF-8).
 */
public class CryptoUtil {

    /**
     * keepOnError true returns the text unchanged when it does not decrypt, e.g. a password that
     * was stored in plain; false returns null then.
     */
    public static String decrypt(String cipherText, String key, String iv, boolean keepOnError) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return keepOnError ? cipherText : null;
        }
    }
}
