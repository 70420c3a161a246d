package com.briririo.util;

public class ParseUtil {

    /**
     * The int value of a number, such as a parsed reply byte.
     */
    public static int toInt(Object value) {
        return ((Number) value).intValue();
    }
}
