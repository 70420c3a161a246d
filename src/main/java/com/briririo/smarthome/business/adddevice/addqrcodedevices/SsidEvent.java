/*
 * Bus event carrying an SSID; SetupQRCodeDeviceStep1.updateSsid writes it into the SSID field even
 * when text is already there.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import com.vise.xsnow.event.IEvent;

public class SsidEvent implements IEvent{
    private String ssid;


    public SsidEvent() {
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
