package com.briririo.smarthome.model;

/**
 * A scene kept on the phone; only its row id is stored.
 */
public class ScenesModel {

    private Long id;

    public ScenesModel() {
    }

    public ScenesModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
