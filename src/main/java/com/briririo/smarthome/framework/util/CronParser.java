package com.briririo.smarthome.framework.util;

/**
 * Converts between a CronSchedule and a Quartz cron rule "second minute hour ? * days", where days
 * lists day numbers 1 (Sunday) to 7 (Saturday), "*" means every day and "?" no day. For example
 * 7:30 on Monday and Friday is "0 30 7 ? * 2,6".
 */
public class CronParser {

    public static String encodeCron(CronSchedule schedule) {
        int[] flags = schedule.getWeekdays();
        StringBuilder days = new StringBuilder();
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (flags[i] == 1) {
                days.append(days.length() == 0 ? "" : ",").append(i + 1);
                count++;
            }
        }
        String dayField = count == 7 ? "*" : count == 0 ? "?" : days.toString();
        return "0 " + schedule.getMinute() + " " + schedule.getHour() + " ? * " + dayField;
    }

    /**
     * Reads a rule written by encodeCron. Null, a rule without six fields, or a field that is not
     * a number in range gives null.
     */
    public static CronSchedule decodeCron(String cron) {
        if (cron == null) {
            return null;
        }
        String[] fields = cron.trim().split("\\s+");
        if (fields.length != 6) {
            return null;
        }
        try {
            int minute = Integer.parseInt(fields[1]);
            int hour = Integer.parseInt(fields[2]);
            if (minute < 0 || minute > 59 || hour < 0 || hour > 23) {
                return null;
            }
            int[] flags = new int[7];
            if ("*".equals(fields[5])) {
                java.util.Arrays.fill(flags, 1);
            } else if (!"?".equals(fields[5])) {
                for (String day : fields[5].split(",")) {
                    flags[Integer.parseInt(day) - 1] = 1;
                }
            }
            CronSchedule schedule = new CronSchedule();
            schedule.setHour(hour);
            schedule.setMinute(minute);
            schedule.setWeekdays(flags);
            return schedule;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static CronSchedule parse(String cron) {
        return decodeCron(cron);
    }
}
