package com.briririo.smarthome.business.workbench.main.scene;

import java.io.Serializable;

/**
 * A scene set of the server's scene list; selectFlag "1" marks the old set the user still uses.
 */
public class Scenes implements Serializable {

    private String name;
    private String sceneSystemId;
    private String selectFlag;

    public String getName() {
        return name;
    }

    public String getSceneSystemId() {
        return sceneSystemId;
    }

    public String getSelectFlag() {
        return selectFlag;
    }
}
