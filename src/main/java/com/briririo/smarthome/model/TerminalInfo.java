package com.briririo.smarthome.model;

/**
 * A TV terminal signed in to the user's account.
 */
public class TerminalInfo {

    private String pid;
    private String manufacturer;

    public String getPid() {
        return pid;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
