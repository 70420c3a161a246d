package com.briririo.smarthome.model;

/**
 * A link between a scene and a device kept on the phone; only its row id is stored.
 */
public class ScenesDevices {

    private Long id;

    public ScenesDevices() {
    }

    public ScenesDevices(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
