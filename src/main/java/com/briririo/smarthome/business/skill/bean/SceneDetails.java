/*
 * Read-only serializable holder for a scene with its conditions and actions, each of them already
 * joined to its product and skill. Unlike SceneCreateDetails, the lists have no initial value, so
 * their getters can return null.
 */
package com.briririo.smarthome.business.skill.bean;

import com.briririo.smarthome.business.family.sceneedit.bean.Scene;

import java.io.Serializable;
import java.util.List;

/**
 * A scene with its conditions and actions, as the server sends it.
 */
public class SceneDetails implements Serializable {

    private Scene scene;
    private List<ConditionInfo> conditionInfoList;
    private List<ActionInfo> actionInfoList;

    public Scene getScene() {
        return scene;
    }

    public List<ConditionInfo> getConditionInfoList() {
        return conditionInfoList;
    }

    public List<ActionInfo> getActionInfoList() {
        return actionInfoList;
    }
}
