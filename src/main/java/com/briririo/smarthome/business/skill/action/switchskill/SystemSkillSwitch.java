package com.briririo.smarthome.business.skill.action.switchskill;

/**
 * The value of a switch action: "1" on, "0" off.
 */
public class SystemSkillSwitch {

    private String val;

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
