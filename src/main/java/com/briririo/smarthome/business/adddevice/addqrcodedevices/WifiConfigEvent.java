/*
 * Bus event with the SSID and password entered in step one. Step one posts them untrimmed, and
 * step two receives the event through setWifiInfo and encodes both values into its QR code.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import com.vise.xsnow.event.IEvent;

/**
 * wifi配置事件
 *
 */
public class WifiConfigEvent implements IEvent {
    private String ssid;
    private String password;

    public WifiConfigEvent() {
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
