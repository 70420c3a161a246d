/*
 * Holds a door sensor's pid, positionId and name, exposed only through getters; Serializable lets
 * it be put in an Intent or Bundle.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import java.io.Serializable;

/**
 * The position name saved for a door sensor.
 */
public class Position implements Serializable {

    private String pid;
    private String positionId;
    private String name;

    public String getPid() {
        return pid;
    }

    public String getPositionId() {
        return positionId;
    }

    public String getName() {
        return name;
    }
}
