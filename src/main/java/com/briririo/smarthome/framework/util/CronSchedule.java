package com.briririo.smarthome.framework.util;

/**
 * A daily time with the weekdays it repeats on: one flag per day, index 0 Sunday to 6 Saturday,
 * 1 meaning the day is chosen.
 */
public class CronSchedule {

    private int hour;
    private int minute;
    private int[] weekdays = new int[7];

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int[] getWeekdays() {
        return weekdays;
    }

    public int[] getWeekDays() {
        return weekdays;
    }

    public void setWeekdays(int[] weekdays) {
        this.weekdays = weekdays;
    }
}
