package com.briririo.smarthome.business.skill.bean;

import com.briririo.smarthome.business.family.sceneedit.bean.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * A new scene with its bare conditions and actions, sent as one JSON field.
 */
public class SceneCreateDetails {

    private Scene scene;
    private List<Condition> conditions = new ArrayList<>();
    private List<Action> actions = new ArrayList<>();

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<Action> getActions() {
        return actions;
    }
}
