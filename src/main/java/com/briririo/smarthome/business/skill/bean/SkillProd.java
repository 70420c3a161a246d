package com.briririo.smarthome.business.skill.bean;

import java.io.Serializable;

/**
 * A product offering skills: a device of the family (prodType 0, devicePid set) or a virtual
 * product such as a timer, a push message or a scene.
 */
public class SkillProd implements Serializable {

    private String prodId;
    private String prodName;
    private String modelCode;
    private int prodType;
    private String devicePid;

    public String getProdId() {
        return prodId;
    }

    public String getProdName() {
        return prodName;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public int getProdType() {
        return prodType;
    }

    public String getDevicePid() {
        return devicePid;
    }
}
