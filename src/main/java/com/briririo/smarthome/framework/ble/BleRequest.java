/*
 * Carries one GATT operation in final fields; BleService queues these and starts the next only
 * when the current one reports back.
 */
package com.briririo.smarthome.framework.ble;

/**
 * One GATT operation waiting in BleService's queue; the platform allows one at a time.
 */
public class BleRequest {

    public enum RequestType {
        CONNECT_GATT,
        DISCOVER_SERVICE,
        CHARACTERISTIC_NOTIFICATION,
        CHARACTERISTIC_INDICATION,
        CHARACTERISTIC_STOP_NOTIFICATION,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC
    }

    public final RequestType type;
    /**
     * MAC address of the target device; BleService compares it on disconnect to drop a pending
     * request.
     */
    public final String address;
    public final BleCharacteristic characteristic;
    /** The bytes a write sends. */
    public final byte[] data;
    public final String bssid;

    /**
     * The shorter constructors leave characteristic, data and bssid null; BleService reads data
     * only for WRITE_CHARACTERISTIC.
     */
    public BleRequest(RequestType type, String address) {
        this(type, address, null);
    }

    public BleRequest(RequestType type, String address, BleCharacteristic characteristic) {
        this(type, address, characteristic, null, null);
    }

    public BleRequest(RequestType type, String address, BleCharacteristic characteristic, byte[] data, String bssid) {
        this.type = type;
        this.address = address;
        this.characteristic = characteristic;
        this.data = data;
        this.bssid = bssid;
    }
}
