package com.briririo.smarthome.framework.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {

    /**
     * URL-safe Base64 of the UTF-8 text on one line, so the result can serve as a file name.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
