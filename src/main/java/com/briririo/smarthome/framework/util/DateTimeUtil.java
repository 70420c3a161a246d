package com.briririo.smarthome.framework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Time helpers for devices that report their zone as an offset from UTC in seconds.
 */
public class DateTimeUtil {

    /** A fixed zone for an offset in seconds, e.g. 28800 gives GMT+08:00. */
    public static TimeZone getTimeZone(int offsetSeconds) {
        int minutes = Math.abs(offsetSeconds) / 60;
        String id = String.format(java.util.Locale.US, "GMT%s%02d:%02d",
                offsetSeconds < 0 ? "-" : "+", minutes / 60, minutes % 60);
        return new SimpleTimeZone(offsetSeconds * 1000, id);
    }

    public static TimeZone timeZoneFromOffset(int offsetSeconds) {
        return getTimeZone(offsetSeconds);
    }

    /** Now, in the zone. */
    public static Calendar getCalendar(TimeZone zone) {
        return Calendar.getInstance(zone);
    }

    public static Calendar getCalendarForZone(TimeZone zone) {
        return getCalendar(zone);
    }

    /** Epoch millis of today's midnight in the zone. */
    public static long getDayStart(TimeZone zone) {
        Calendar cal = getCalendar(zone);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Epoch millis of the last millisecond of today in the zone. */
    public static long getDayEnd(TimeZone zone) {
        Calendar cal = getCalendar(zone);
        cal.setTimeInMillis(getDayStart(zone));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis() - 1;
    }

    /** True when the instant falls on today's date in the zone. */
    public static boolean isToday(TimeZone zone, long millis) {
        return millis >= getDayStart(zone) && millis <= getDayEnd(zone);
    }

    /** Formats the instant with the format's pattern, read in the zone. */
    public static String formatTime(TimeZone zone, long millis, SimpleDateFormat format) {
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    public static String formatMillis(TimeZone zone, long millis, SimpleDateFormat format) {
        return formatTime(zone, millis, format);
    }

    /** Reads the text in the zone; text that does not match the format gives null. */
    public static Date parseDate(TimeZone zone, String text, SimpleDateFormat format) {
        format.setTimeZone(zone);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseCalendar(TimeZone zone, String text, SimpleDateFormat format) {
        return parseDate(zone, text, format);
    }
}
