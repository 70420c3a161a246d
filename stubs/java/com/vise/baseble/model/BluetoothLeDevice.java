/*
 * Replacement for BaseBle's BluetoothLeDevice, written from its callers: a device seen by a scan,
 * with the average of the signal strengths read for it.
 */
package com.vise.baseble.model;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
    private final BluetoothDevice device;
    private long rssiSum;
    private int rssiCount;

    public BluetoothLeDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        addRssi(rssi);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public synchronized double getRunningAverageRssi() {
        return (double) rssiSum / rssiCount;
    }

    synchronized void addRssi(int rssi) {
        rssiSum += rssi;
        rssiCount++;
    }

    @Override
    public String toString() {
        return "BluetoothLeDevice{name=" + getName() + ", address=" + getAddress()
                + ", averageRssi=" + getRunningAverageRssi() + "}";
    }
}
