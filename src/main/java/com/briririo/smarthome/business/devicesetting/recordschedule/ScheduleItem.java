/*
 * Holds one row of a recording-schedule list: the display text, an integer key, a note and a
 * selected flag. Each of these is a plain field with a getter and setter and no validation.
 */
package com.briririo.smarthome.business.devicesetting.recordschedule;

public class ScheduleItem {
    private String name;
    /**
     * ScheduleListAdapter.selectItem compares this key to decide which rows are selected, and
     * nothing here keeps keys unique.
     */
    private int scheduleKey;
    private String  subText;
    private String note;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getScheduleKey() {
        return scheduleKey;
    }

    public void setScheduleKey(int scheduleKey) {
        this.scheduleKey = scheduleKey;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
