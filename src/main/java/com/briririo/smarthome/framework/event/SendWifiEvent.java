/*
 * Holds a Wi-Fi network name and its password in one event object, filled through the setters and
 * read back through the getters.
 */
package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * The Wi-Fi network a gateway should join.
 */
public class SendWifiEvent implements IEvent {
    /**
     * Both fields start null, so a getter called before its setter returns null.
     */
    private String wifi;
    private String password;

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
