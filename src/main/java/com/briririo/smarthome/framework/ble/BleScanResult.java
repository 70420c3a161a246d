/*
 * Holds one scan hit: the BluetoothDevice found and the RSSI reported with it, both set through
 * setters with no checks.
 */
package com.briririo.smarthome.framework.ble;

import android.bluetooth.BluetoothDevice;

public class BleScanResult {
    private BluetoothDevice device;
    private int rssi;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

}
