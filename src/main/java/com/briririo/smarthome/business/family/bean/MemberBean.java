/*
 * A read-only family member record with getters only.
 */
package com.briririo.smarthome.business.family.bean;

/**
 * A member of a family; state 0 is invited, 1 joined.
 */
public class MemberBean {

    private String userId;
    private String nickname;
    private String account;
    /**
     * Reads as 0, the invited value, when it was never filled.
     */
    private int state;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAccount() {
        return account;
    }

    public int getState() {
        return state;
    }
}
