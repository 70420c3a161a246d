/*
 * Plain serializable record of the signed-in account: email, encrypted password, uid and nickname,
 * each with a getter and setter and null until set.
 */
package com.briririo.smarthome.framework.network.response;

import java.io.Serializable;

/**
 * The signed-in user as kept in the preferences: account, encrypted password, id and nickname.
 */
public class UserInfoResult implements Serializable {

    /**
     * Fixed serialVersionUID, so stored copies still read back after compatible changes to the
     * class; changing it makes earlier serialized copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String email;
    /** Already encrypted with PasswordEncryptor. */
    private String password;
    private String uid;
    private String nickName;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
