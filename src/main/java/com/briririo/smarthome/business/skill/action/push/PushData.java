package com.briririo.smarthome.business.skill.action.push;

/**
 * The value of a push action: the user to notify and the message.
 */
public class PushData {

    private String uid;
    private String title;
    private String content;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
