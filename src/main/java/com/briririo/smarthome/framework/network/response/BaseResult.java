package com.briririo.smarthome.framework.network.response;

import java.io.Serializable;

/**
 * The envelope of every server reply: a code ("0" for success on the app service), a message,
 * and the data.
 */
public class BaseResult<T> implements Serializable {

    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
