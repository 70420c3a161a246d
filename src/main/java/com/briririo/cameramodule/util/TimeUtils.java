package com.briririo.cameramodule.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * A fixed zone for an offset in seconds east of UTC, e.g. 28800 gives "GMT+08:00".
     */
    public static TimeZone getTimeZone(int offsetSeconds) {
        int minutes = Math.abs(offsetSeconds) / 60;
        String id = String.format("GMT%c%02d:%02d", offsetSeconds < 0 ? '-' : '+', minutes / 60, minutes % 60);
        return new SimpleTimeZone(offsetSeconds * 1000, id);
    }

    public static Calendar getCalendar(TimeZone timeZone) {
        return Calendar.getInstance(timeZone);
    }

    /**
     * Formats the time in milliseconds in the given zone. The format's own zone is changed.
     */
    public static String formatTime(TimeZone timeZone, long timeMillis, SimpleDateFormat format) {
        format.setTimeZone(timeZone);
        return format.format(timeMillis);
    }
}
