package com.briririo.smarthome.business.family.familyedit.scene;

import com.briririo.smarthome.business.skill.bean.SceneDetails;

import java.io.Serializable;

/**
 * The answer to a scene execution: the scene with its actions, and the id to poll the execution by.
 */
public class SceneInfo implements Serializable {

    private String executeId;
    private SceneDetails sceneInfo;

    public String getExecuteId() {
        return executeId;
    }

    public SceneDetails getSceneInfo() {
        return sceneInfo;
    }
}
