package com.briririo.util;

public class ParseUtil {

    /**
     * The int value of a number or numeric text; -1 for anything else, which callers read as a
     * failed query.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
