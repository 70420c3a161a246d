/*
 * A plain holder of three strings, filled and read only through its getters and setters. toString
 * prints all three values, and a null value shows as null inside the quotes.
 */
package com.briririo.smarthome.model;

/**
 * An accessory a gateway found: its id, model code and the name it is added under.
 */
public class DeviceDict {

    private String deviceId;
    /**
     * The field is named modleCode, and its getter and setter carry that same spelling.
     */
    private String modleCode;
    private String deviceName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModleCode() {
        return modleCode;
    }

    public void setModleCode(String modleCode) {
        this.modleCode = modleCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "DeviceDict{deviceId='" + deviceId + "', modleCode='" + modleCode + "', deviceName='" + deviceName + "'}";
    }
}
