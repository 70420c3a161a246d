/*
 * Event holding only the accessory's new name, with no id saying which accessory it belongs to.
 */
package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * An accessory got a new name.
 */
public class DoorNickNameEvent implements IEvent {
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
