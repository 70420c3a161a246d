/*
 * A serializable row of the alert interval list, pairing the label shown with the interval it
 * stands for and a flag for whether the row is selected.
 */
package com.briririo.smarthome.business.devicesetting.motionalerts;

import java.io.Serializable;

/**
 * A row of the alert interval list.
 */
public class IntervalItem implements Serializable {

    private String name;
    /**
     * Only this row's flag is kept here; the class never touches the flags of other rows.
     */
    private boolean check;
    private int interval;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
