package com.briririo.common.log;

import com.google.gson.Gson;

/**
 * Logs a request part as JSON, so beans without toString still show their fields.
 */
public class LogUtil {
    private static final Gson gson = new Gson();

    public static void printLog(Object obj) {
        AppLogger.log(obj instanceof String ? obj : gson.toJson(obj));
    }
}
