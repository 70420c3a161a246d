package com.briririo.smarthome.framework.network.response;

/**
 * One invitation to share a device: who was invited, when, and its state (0 invited, 1
 * accepted, -1 expired).
 */
public class InvitationResult {

    private String pid;
    private String inviteeEmail;
    private String inviteeMobile;
    /** Epoch millis as text. */
    private String inviteDate;
    private Integer state;

    public String getPid() {
        return pid;
    }

    public String getInviteeEmail() {
        return inviteeEmail;
    }

    public String getInviteeMobile() {
        return inviteeMobile;
    }

    public String getInviteDate() {
        return inviteDate;
    }

    public Integer getState() {
        return state;
    }
}
