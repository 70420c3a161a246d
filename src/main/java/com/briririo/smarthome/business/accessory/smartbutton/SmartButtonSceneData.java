package com.briririo.smarthome.business.accessory.smartbutton;

import com.briririo.smarthome.business.family.sceneedit.bean.Scene;

/**
 * The scenes a smart button runs on a single and a double click.
 */
public class SmartButtonSceneData {

    private Scene clickScene;
    private Scene dbclickScene;

    public Scene getClickScene() {
        return clickScene;
    }

    public Scene getDbclickScene() {
        return dbclickScene;
    }
}
