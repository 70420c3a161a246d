/*
 * Holds one scene action as a serializable bean: the action and scene ids, a numeric type code,
 * the product and skill ids, the id of the target it acts on, and the skill value as text. prodId
 * and skillId can be set but not read here, and sceneId can be read but not set.
 */
package com.briririo.smarthome.business.skill.bean;

import java.io.Serializable;

/**
 * An action of a scene. skill holds the skill's value as JSON; associationId names the device or
 * the scene it acts on.
 */
public class Action implements Serializable {

    /**
     * Codes for the type field. Condition uses the same 0 and 2 codes but has nothing for 1.
     */
    public static final Integer DEVICE_TYPE = 0;
    public static final Integer SCENE_TYPE = 1;
    public static final Integer INVENTED_TYPE = 2;

    private String actionId;
    private String sceneId;
    private Integer type;
    private String prodId;
    private String skillId;
    private String associationId;
    /**
     * Kept as raw JSON text; nothing in this class parses or checks it, so turning it into a typed
     * value is up to the caller.
     */
    private String skill;

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public String getAssociationId() {
        return associationId;
    }

    public void setAssociationId(String associationId) {
        this.associationId = associationId;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }
}
