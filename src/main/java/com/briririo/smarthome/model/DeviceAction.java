package com.briririo.smarthome.model;

/**
 * A device action kept on the phone; only its row id is stored.
 */
public class DeviceAction {

    private Long id;

    public DeviceAction() {
    }

    public DeviceAction(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
