package com.briririo.smarthome.framework.event;

import com.vise.baseble.core.DeviceMirror;
import com.vise.xsnow.event.IEvent;

/**
 * The outcome of a Bluetooth connection attempt, or a disconnect. The setters return the event so
 * one instance can be filled and posted again.
 */
public class ConnectEvent implements IEvent {
    private boolean success;
    private boolean disconnected;
    private DeviceMirror deviceMirror;

    public boolean isSuccess() {
        return success;
    }

    public ConnectEvent setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public ConnectEvent setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
        return this;
    }

    public DeviceMirror getDeviceMirror() {
        return deviceMirror;
    }

    public ConnectEvent setDeviceMirror(DeviceMirror deviceMirror) {
        this.deviceMirror = deviceMirror;
        return this;
    }
}
