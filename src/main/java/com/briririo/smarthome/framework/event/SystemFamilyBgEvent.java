package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * A system picture chosen as a family background.
 */
public class SystemFamilyBgEvent implements IEvent {
    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
