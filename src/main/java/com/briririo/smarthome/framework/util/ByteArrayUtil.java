package com.briririo.smarthome.framework.util;

public class ByteArrayUtil {

    /**
     * Logs the first length bytes of a device reply (fewer if the reply is shorter).
     */
    public static void ensureLength(byte[] bytes, int length) {
        VersionUtil.logBytes(bytes, length);
    }
}
