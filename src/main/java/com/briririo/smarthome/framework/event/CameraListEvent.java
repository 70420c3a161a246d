package com.briririo.smarthome.framework.event;

import com.briririo.cameramodule.model.DeviceModel;
import com.vise.xsnow.event.IEvent;

import java.util.List;

/**
 * A loaded list of cameras; search type 0 replaces the shown list, 1 adds to it.
 */
public class CameraListEvent implements IEvent {
    private int searchType;
    private List<DeviceModel> cameraData;

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public List<DeviceModel> getCameraData() {
        return cameraData;
    }

    public void setCameraData(List<DeviceModel> cameraData) {
        this.cameraData = cameraData;
    }
}
