/*
 * Contract for managing BLE devices by uuid: choosing the active one, listing GATT services by
 * category, connecting, sending commands as bytes plus hex, releasing resources, and checking
 * bonded or connected state.
 */
package com.briririo.smarthome.framework.ble;

import java.util.ArrayList;

public interface BleDeviceManager {
    void setActiveDevice(String uuid);

    ArrayList<BleGattService> getDevices(String category);

    void removeDevice(String uuid);

    boolean isConnected(String uuid);

    boolean connect(String uuid, BleCharacteristic characteristic);

    void disconnectAll();

    void release();

    boolean sendCommand(String uuid, BleCharacteristic ch, byte[] value, String hex);

    boolean isBonded(String uuid);


}
