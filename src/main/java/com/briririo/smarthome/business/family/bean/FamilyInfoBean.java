/*
 * Bundles a family's own record with its member, device and scene lists. It has getters only, so
 * nothing in this class ever sets its fields.
 */
package com.briririo.smarthome.business.family.bean;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;

import java.util.List;

/**
 * A family with its members, devices and scenes.
 */
public class FamilyInfoBean {

    private FamilyBean familyInfo;
    /**
     * Any of the lists can be null, because the getters return them as stored with no default.
     */
    private List<MemberBean> memberList;
    private List<DeviceModel> deviceList;
    private List<Scene> sceneList;

    public FamilyBean getFamilyInfo() {
        return familyInfo;
    }

    public List<MemberBean> getMemberList() {
        return memberList;
    }

    public List<DeviceModel> getDeviceList() {
        return deviceList;
    }

    public List<Scene> getSceneList() {
        return sceneList;
    }
}
