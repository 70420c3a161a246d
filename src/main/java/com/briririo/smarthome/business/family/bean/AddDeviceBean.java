/*
 * Groups one gateway DeviceModel with its accessory DeviceModels so the picker can show and select
 * them together under a single check flag.
 */
package com.briririo.smarthome.business.family.bean;

import com.briririo.cameramodule.model.DeviceModel;

import java.util.List;

/**
 * A gateway with its accessories, as one group of the device picker; check marks the whole group.
 */
public class AddDeviceBean {

    private DeviceModel mGateWayDevice;
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to it show through
     * the getter; the list is null until it is set.
     */
    private List<DeviceModel> mACCESSORYDevices;
    private boolean check;

    public DeviceModel getmGateWayDevice() {
        return mGateWayDevice;
    }

    public void setmGateWayDevice(DeviceModel mGateWayDevice) {
        this.mGateWayDevice = mGateWayDevice;
    }

    public List<DeviceModel> getmACCESSORYDevices() {
        return mACCESSORYDevices;
    }

    public void setmACCESSORYDevices(List<DeviceModel> mACCESSORYDevices) {
        this.mACCESSORYDevices = mACCESSORYDevices;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
