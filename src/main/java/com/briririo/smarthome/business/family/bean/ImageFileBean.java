package com.briririo.smarthome.business.family.bean;

/**
 * An image uploaded to the server: the path it is stored under.
 */
public class ImageFileBean {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }
}
