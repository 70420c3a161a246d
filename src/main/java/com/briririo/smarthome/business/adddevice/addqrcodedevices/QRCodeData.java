package com.briririo.smarthome.business.adddevice.addqrcodedevices;

/**
 * What the setup QR code tells a camera: Wi-Fi name (s), password (p), model (t) and country (c).
 */
public class QRCodeData {

    private String s;
    private String p;
    private String t;
    private String c;

    public void setS(String s) {
        this.s = s;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setT(String t) {
        this.t = t;
    }

    public void setC(String c) {
        this.c = c;
    }
}
