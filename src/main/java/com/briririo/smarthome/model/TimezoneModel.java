package com.briririo.smarthome.model;

/**
 * A time zone the server offers: its id, the name shown and the GMT offset text.
 */
public class TimezoneModel {

    private String id;
    private String appDisplay;
    private String gmt;

    public TimezoneModel() {
    }

    public TimezoneModel(String id, String appDisplay, String gmt) {
        this.id = id;
        this.appDisplay = appDisplay;
        this.gmt = gmt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppDisplay() {
        return appDisplay;
    }

    public void setAppDisplay(String appDisplay) {
        this.appDisplay = appDisplay;
    }

    public String getGmt() {
        return gmt;
    }

    public void setGmt(String gmt) {
        this.gmt = gmt;
    }
}
