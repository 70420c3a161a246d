/*
 * Replacement for BaseBle's configuration (returned by ViseBle.config()), written from its caller,
 * BleConnectionManager. The scan and connect settings are applied by ViseBle, ScanCallback and
 * DeviceMirror. The operate timeout and retries are not applied: Android's GATT stack
 * reports the result of every read and write itself.
 */
package com.vise.baseble.common;

public class BleConfig {
    private int scanTimeout = 20000;
    private int connectTimeout = 10000;
    private int connectRetryCount;
    private int connectRetryInterval = 1000;
    private int maxConnectCount = 5;

    public BleConfig setScanTimeout(int millis) {
        scanTimeout = millis;
        return this;
    }

    /** Not applied: a scan here runs once, until its timeout. */
    public BleConfig setScanRepeatInterval(int millis) {
        return this;
    }

    public BleConfig setConnectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public BleConfig setOperateTimeout(int millis) {
        return this;
    }

    public BleConfig setConnectRetryCount(int count) {
        connectRetryCount = count;
        return this;
    }

    public BleConfig setConnectRetryInterval(int millis) {
        connectRetryInterval = millis;
        return this;
    }

    public BleConfig setOperateRetryCount(int count) {
        return this;
    }

    public BleConfig setOperateRetryInterval(int millis) {
        return this;
    }

    public BleConfig setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getConnectRetryCount() {
        return connectRetryCount;
    }

    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }
}
