/*
 * Event holding the user's new nickname as one string, null until setNickname is called.
 */
package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * The user changed their nickname.
 */
public class NickNameEvent implements IEvent {
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
