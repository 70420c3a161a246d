package com.briririo.smarthome.framework.ble.common;

import java.io.Serializable;

/**
 * A Bluetooth SDK event broadcast to the app: a code (e.g. 4101 no device connected) and its
 * description.
 */
public class SdkEventResp implements Serializable {

    private int code;
    private String desc;

    public void setCode(int code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
