/*
 * Event holding the two identifiers of the shared device to remove; both start null and are read
 * back unchanged through plain getters.
 */
package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * Asks for a shared device to be removed.
 */
public class DeleteEvent implements IEvent {
    private String deviceid;
    private String pid;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
