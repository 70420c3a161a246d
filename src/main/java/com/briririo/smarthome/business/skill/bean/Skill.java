package com.briririo.smarthome.business.skill.bean;

import java.io.Serializable;

/**
 * A skill of a product: what a device or a virtual product can do (action) or sense (condition).
 * The version limits name the lowest app and firmware versions that support it.
 */
public class Skill implements Serializable {

    private String skillId;
    private String identifier;
    private String name;
    private String androidVerLimit;
    private String firmwareVerLimit;

    public String getSkillId() {
        return skillId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getAndroidVerLimit() {
        return androidVerLimit;
    }

    public String getFirmwareVerLimit() {
        return firmwareVerLimit;
    }
}
