/*
 * Holds one smart-home scene as a Serializable bean of boxed fields with getters and setters, plus
 * boxed Integer code constants for scene type, trigger mode, enabled state and origin. Being
 * Serializable lets the whole object travel as an Intent extra, as SceneModeActivity does when it
 * opens the scene editor with a tapped template. The static getType picks a scene type code from a
 * product id string.
 */
package com.briririo.smarthome.business.family.sceneedit.bean;

import java.io.Serializable;

/**
 * The serial form is derived from the field set, and no serialVersionUID is declared, so adding,
 * removing or renaming a field changes which serialized scenes can be read back.
 */
public class Scene implements Serializable {
    /**
     * 自动化场景
     */
    public static final Integer SCENE_TYPE_AUTO = 0;
    /**
     * 手动场景
     */
    public static final Integer SCENE_TYPE_HAND = 1;
    /**
     * 触发类型为或
     */
    public static final Integer SCENE_TRIGGER_TYPE_OR = 0;
    /**
     * 触发类型为并且
     */
    public static final Integer SCENE_TRIGGER_TYPE_AND = 1;

    /**
     * 可用
     */
    public static final Integer SCENE_ENABLE = 1;

    /**
     * 不可用
     */
    public static final Integer SCENE_DISABLE = 0;

    /**
     * 1：系统场景
     */
    public static final Integer SCENE_FORM_SYSTEM = 1;

    /**
     * 0：用户自创建
     */
    public static final Integer SCENE_FORM_USER = 0;


    private String identifier;
    private String sceneId;
    private String familyId;
    private String sceneName;
    /**
     * Holds SCENE_TYPE_AUTO or SCENE_TYPE_HAND, the same codes getType returns.
     */
    private Integer sceneType;//场景类型,0:自动化场景 1:手动场景
    private Integer sceneTriggerType;   //场景触发类型 0为或 1为并且
    /**
     * Kept as an opaque string here; nothing in this class parses or checks it.
     */
    private String sceneRule;//场景规则
    private Integer enable;     //场景可用性 0为不可用 1为可用
    /**
     * SceneModeAdapter appends this value as the filePath query parameter of the server download
     * URL; an empty value means no image request is made for the cell.
     */
    private String sceneBackground;//场景背景地址
    private String creatorId;//场景创建者id
    private String menderId;//场景修改者id
    /**
     * Uses SCENE_FORM_SYSTEM (1) or SCENE_FORM_USER (0) per the constants above.
     */
    private Integer sceneFrom;

    public String getSceneId() {
        return sceneId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public Integer getSceneType() {
        return sceneType;
    }

    public void setSceneType(Integer sceneType) {
        this.sceneType = sceneType;
    }

    public Integer getSceneTriggerType() {
        return sceneTriggerType;
    }

    public void setSceneTriggerType(Integer sceneTriggerType) {
        this.sceneTriggerType = sceneTriggerType;
    }

    public String getSceneRule() {
        return sceneRule;
    }

    public void setSceneRule(String sceneRule) {
        this.sceneRule = sceneRule;
    }

    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public String getSceneBackground() {
        return sceneBackground;
    }

    public void setSceneBackground(String sceneBackground) {
        this.sceneBackground = sceneBackground;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getMenderId() {
        return menderId;
    }

    public void setMenderId(String menderId) {
        this.menderId = menderId;
    }

    public Integer getSceneFrom() {
        return sceneFrom;
    }

    public void setSceneFrom(Integer sceneFrom) {
        this.sceneFrom = sceneFrom;
    }


    /**
     * The match is exact and case-sensitive through equals on the literal, so "FF0001" gives
     * SCENE_TYPE_HAND (1), while null, "ff0001" or any other value gives SCENE_TYPE_AUTO (0); the
     * Integer constant unboxes to the int result.
     */
    public static int getType(String productId) {
        if ("FF0001".equals(productId))return SCENE_TYPE_HAND;   //场景识别码
        else return  SCENE_TYPE_AUTO;
    }
}
