/*
 * Bus event that pairs an integer result code with an optional payload. Both are set after
 * construction, and the value given to setPayload is read back through getData.
 */
package com.briririo.smarthome.framework.ble;

import com.vise.xsnow.event.IEvent;

public class BleEvent implements IEvent {
    private int code;
    private Object payload;

    public BleEvent() {

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

}
