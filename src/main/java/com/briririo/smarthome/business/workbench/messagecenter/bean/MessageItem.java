/*
 * Serializable bean for one alarm message: the device name and id, the message id, the alarm type
 * and its code, two time strings, two path strings, an occur time and an offset. Every field is a
 * String with a plain getter and setter, and toString prints all of them.
 */
package com.briririo.smarthome.business.workbench.messagecenter.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class structure. Adding, removing
 * or retyping a field therefore makes instances serialized by the older class fail to deserialize.
 */
public class MessageItem implements Serializable {

    private String deviceName;      //设备名称
    /**
     * dt and tm carry the same comment as alarm time. The class neither combines nor checks them,
     * so whatever format the data source supplies is kept as is.
     */
    private String dt;              //报警时间
    private String tm;              //报警时间
    private String alarmType;       //报警类型
    private String alarmTypeCode;   //报警类型code
    private String filePath;
    private String smallPath;
    private String occurTime;       // 时间
    /**
     * Kept as a String; nothing in this class parses it or checks whether it is numeric.
     */
    private String offset;
    private String devicePid;       //设备id
    private String pid;             //消息id

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSmallPath() {
        return smallPath;
    }

    public void setSmallPath(String smallPath) {
        this.smallPath = smallPath;
    }

    public String getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(String occurTime) {
        this.occurTime = occurTime;
    }

    public String getAlarmTypeCode() {
        return alarmTypeCode;
    }

    public void setAlarmTypeCode(String alarmTypeCode) {
        this.alarmTypeCode = alarmTypeCode;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getDevicePid() {
        return devicePid;
    }

    public void setDevicePid(String devicePid) {
        this.devicePid = devicePid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, and a null field prints as 'null', so the output
        // is for logging rather than parsing.
        return "MessageItem{" +
                "deviceName='" + deviceName + '\'' +
                ", dt='" + dt + '\'' +
                ", tm='" + tm + '\'' +
                ", alarmType='" + alarmType + '\'' +
                ", alarmTypeCode='" + alarmTypeCode + '\'' +
                ", filePath='" + filePath + '\'' +
                ", smallPath='" + smallPath + '\'' +
                ", occurTime='" + occurTime + '\'' +
                ", offset='" + offset + '\'' +
                ", devicePid='" + devicePid + '\'' +
                ", pid='" + pid + '\'' +
                '}';
    }
}
