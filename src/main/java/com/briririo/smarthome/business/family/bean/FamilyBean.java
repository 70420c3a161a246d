package com.briririo.smarthome.business.family.bean;

/**
 * A family (home) of the family list: its state for the user (invited or joined) and whether it is
 * the user's current family.
 */
public class FamilyBean {

    public static final Integer STATE_JOINED = 1;

    private String familyId;
    private String familyName;
    private String familyPicture;
    private String creatorId;
    private String inviter;
    private int state;
    private int currentFlag;

    public String getFamilyId() {
        return familyId;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getFamilyPicture() {
        return familyPicture;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getInviter() {
        return inviter;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCurrentFlag() {
        return currentFlag;
    }
}
