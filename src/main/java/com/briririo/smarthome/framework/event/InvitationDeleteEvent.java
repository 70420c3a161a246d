/*
 * Event holding the single id of the invitation to delete, null until setInvationId is called
 * before posting.
 */
package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * Asks for an invitation to be deleted.
 */
public class InvitationDeleteEvent implements IEvent {
    private String invationId;

    public String getInvationId() {
        return invationId;
    }

    public void setInvationId(String invationId) {
        this.invationId = invationId;
    }
}
