package com.briririo.smarthome.business.push;

import com.vise.xsnow.event.IEvent;

/**
 * Posted on the bus when a push message tells that a device is no longer shared with the user.
 */
public class PushEvent implements IEvent {

    private String deviceId;
    private String message;

    public PushEvent(String deviceId, String message) {
        this.deviceId = deviceId;
        this.message = message;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMessage() {
        return message;
    }
}
