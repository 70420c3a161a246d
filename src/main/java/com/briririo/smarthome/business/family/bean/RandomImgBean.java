package com.briririo.smarthome.business.family.bean;

/**
 * A background image offered by the server.
 */
public class RandomImgBean {

    private String imgPath;

    public String getImgPath() {
        return imgPath;
    }
}
