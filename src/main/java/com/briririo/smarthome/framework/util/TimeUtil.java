package com.briririo.smarthome.framework.util;

import java.util.TimeZone;

public class TimeUtil {

    /** The phone's current offset from UTC in whole hours, e.g. 8 for UTC+8 (5 for UTC+5:30). */
    public static int getTimeZoneOffsetHours() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }
}
