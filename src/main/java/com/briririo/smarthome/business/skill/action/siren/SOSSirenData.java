package com.briririo.smarthome.business.skill.action.siren;

/**
 * The value of a siren action: the device that sounds.
 */
public class SOSSirenData {

    private String devicePid;

    public String getDevicePid() {
        return devicePid;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }
}
