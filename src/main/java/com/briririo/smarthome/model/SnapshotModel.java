/*
 * A plain record pairing a row id, a device id and the path of a saved picture file. It has an
 * empty constructor and an all-fields constructor, and each field holds only what callers set.
 */
package com.briririo.smarthome.model;

/**
 * The last snapshot saved for a device: where its picture file lies.
 */
public class SnapshotModel {

    /**
     * The id is a boxed Long, so it can be null.
     */
    private Long id;
    private String deviceId;
    private String bitmapPath;

    public SnapshotModel() {
    }

    public SnapshotModel(Long id, String deviceId, String bitmapPath) {
        this.id = id;
        this.deviceId = deviceId;
        this.bitmapPath = bitmapPath;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBitmapPath() {
        return bitmapPath;
    }

    public void setBitmapPath(String bitmapPath) {
        this.bitmapPath = bitmapPath;
    }
}
