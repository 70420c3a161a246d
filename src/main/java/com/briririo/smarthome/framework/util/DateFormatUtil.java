package com.briririo.smarthome.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    /** The current local time in the given pattern, e.g. "yyyyMMdd" gives "20240229". */
    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String format(String pattern) {
        return formatNow(pattern);
    }
}
