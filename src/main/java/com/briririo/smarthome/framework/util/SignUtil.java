package com.briririo.smarthome.framework.util;

import java.util.Map;
import java.util.TreeMap;

public class SignUtil {

    /**
     * Signs request parameters: the non-empty ones sorted by name as "a=1&b=2", then "&key=" and
     * the key, digested with MD5 in the given charset (upper-case hex).
     */
    public static String sign(Map<String, String> params, String charset, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > 0) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("key=").append(key);
        return PasswordEncryptor.md5(text.toString(), charset);
    }
}
