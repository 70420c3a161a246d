/*
 * Replacement for BaseBle's BluetoothLeDeviceStore, written from its callers: the devices of a
 * scan by address; a device seen again adds its new reading to the one already kept.
 */
package com.vise.baseble.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeDeviceStore {
    private final Map<String, BluetoothLeDevice> devices = new LinkedHashMap<>();

    public synchronized void addDevice(BluetoothLeDevice device) {
        BluetoothLeDevice kept = devices.get(device.getAddress());
        if (kept == null) {
            devices.put(device.getAddress(), device);
        } else {
            kept.addRssi((int) Math.round(device.getRunningAverageRssi()));
        }
    }

    public synchronized List<BluetoothLeDevice> getDeviceList() {
        return new ArrayList<>(devices.values());
    }

    public synchronized void clear() {
        devices.clear();
    }

    @Override
    public synchronized String toString() {
        return "BluetoothLeDeviceStore" + devices.values();
    }
}
