/*
 * Pairs a family with its scene list for the home page; the scene list can be replaced through
 * setSceneList, while the family cannot.
 */
package com.briririo.smarthome.business.family.bean;

import com.briririo.smarthome.business.family.sceneedit.bean.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * A family shown on the home page, with its scenes.
 */
public class HomeFamilyDataBean {

    public static final Integer CURRENT = 1;

    private FamilyBean family;
    private ArrayList<Scene> sceneList;

    public FamilyBean getFamily() {
        return family;
    }

    public ArrayList<Scene> getSceneList() {
        return sceneList;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getSceneList.
     */
    public void setSceneList(ArrayList<Scene> sceneList) {
        this.sceneList = sceneList;
    }
}
