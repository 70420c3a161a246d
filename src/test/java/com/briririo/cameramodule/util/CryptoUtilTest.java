package com.briririo.cameramodule.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoUtilTest {

    /** What the cloud sends for a device password. */
    private static String cloudEncrypt(String plain, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * DeviceManager overwrites the model's password with its decryption, and the connection
     * logs in with the model's password.
     */
    @Test
    public void theConnectionLogsInWithTheDecryptedDevicePassword() throws Exception {
        DeviceModel model = new DeviceModel();
        model.setDeviceId("UID0001");
        model.setDevicePassword(cloudEncrypt("s3cret", "AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER"));
        model.setDevicePassword(CryptoUtil.decrypt(model.getDevicePassword(), "AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER", true));
        assertEquals("s3cret", new DeviceConnection(null, model).getPassword());

        // a password that is not the cloud's cipher text is kept as it is, or dropped on request
        assertEquals("plain", CryptoUtil.decrypt("plain", "AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER", true));
        assertNull(CryptoUtil.decrypt(cloudEncrypt("s3cret", "other", "AES_KEY_PLACEHOLDER"), "AES_SEED_PLACEHOLDER", "AES_KEY_PLACEHOLDER", false));
    }
}
