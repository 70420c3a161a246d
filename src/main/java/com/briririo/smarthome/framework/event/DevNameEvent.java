/*
 * Event pairing a device id with its new nickname; a receiver reads both, and either stays null
 * until its setter runs.
 */
package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * A device (or family) got a new name.
 */
public class DevNameEvent implements IEvent {
    private String deviceId;
    private String nickname;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
