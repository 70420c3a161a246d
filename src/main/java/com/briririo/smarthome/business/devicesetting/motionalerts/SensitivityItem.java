/*
 * A serializable row of the sensitivity list, pairing the label shown with the sensitivity value
 * it stands for and a flag for whether the row is selected.
 */
package com.briririo.smarthome.business.devicesetting.motionalerts;

import java.io.Serializable;

/**
 * A row of the motion sensitivity list.
 */
public class SensitivityItem implements Serializable {

    private String name;
    private boolean check;
    /**
     * This value is what the row stands for; name is only the text shown for it.
     */
    private int sensitivity;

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

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }
}
