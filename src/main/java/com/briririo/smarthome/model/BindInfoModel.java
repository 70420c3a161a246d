package com.briririo.smarthome.model;

import java.io.Serializable;

/**
 * A gateway's reply to the bind command over Bluetooth: the result (0 for success) and the
 * device's user, password and uuid.
 */
public class BindInfoModel implements Serializable {

    private int result;
    private String user;
    private String pwd;
    private String uuid;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
