package com.briririo.smarthome.framework.network.response;

/**
 * What login returns: the session token, the servers to use from now on and the user's profile.
 * code and msg are copied in from the reply's envelope.
 */
public class LoginResult {

    private String code;
    private String msg;
    private String token;
    private String expire;
    /** The URL of the app service for this user, e.g. "https://host/path/". */
    private String svr;
    private String otaUrl;
    private String staticUrl;
    private String uid;
    private String nickName;
    /** The user's region code, e.g. "US". */
    private String identity;
    private String countryNameZh;
    private String countryNameEn;
    private String phonecode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public String getExpire() {
        return expire;
    }

    public String getSvr() {
        return svr;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public String getStaticUrl() {
        return staticUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIdentity() {
        return identity;
    }

    public String getCountryNameZh() {
        return countryNameZh;
    }

    public String getCountryNameEn() {
        return countryNameEn;
    }

    public String getPhonecode() {
        return phonecode;
    }
}
