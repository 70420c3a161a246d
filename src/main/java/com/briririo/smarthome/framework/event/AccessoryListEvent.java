package com.briririo.smarthome.framework.event;

import com.briririo.cameramodule.model.DeviceModel;
import com.vise.xsnow.event.IEvent;

import java.util.List;

/**
 * A loaded list of accessories; search type 0 replaces the shown list, 1 adds to it.
 */
public class AccessoryListEvent implements IEvent {
    private int searchType;
    private List<DeviceModel> accessoryData;

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public List<DeviceModel> getAccessoryData() {
        return accessoryData;
    }

    public void setAccessoryData(List<DeviceModel> accessoryData) {
        this.accessoryData = accessoryData;
    }
}
