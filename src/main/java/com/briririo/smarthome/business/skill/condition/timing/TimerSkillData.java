package com.briririo.smarthome.business.skill.condition.timing;

/**
 * The value of a timer condition: a cron rule and the zone offset in seconds.
 */
public class TimerSkillData {

    private String cron;
    private int offsetSeconds;

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public void setOffsetSeconds(int offsetSeconds) {
        this.offsetSeconds = offsetSeconds;
    }
}
