package com.briririo.smarthome.model;

/**
 * A product type that can be added: model code, name, picture, and whether it is a camera
 * (AppConstants.CAMERA_MODULE) or a peripheral (AppConstants.PERIPHERAL_MODULE).
 */
public class ProdDict {

    private String modelCode;
    private String name;
    private String proPic;
    private int proIfGateway;

    public String getModelCode() {
        return modelCode;
    }

    public String getName() {
        return name;
    }

    public String getProPic() {
        return proPic;
    }

    public int getProIfGateway() {
        return proIfGateway;
    }
}
