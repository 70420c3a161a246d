/*
 * Wraps one discovered Android GATT service and exposes its UUID and its characteristics as
 * BleCharacteristic wrappers. GattClient.getDevices builds one of these per service returned by
 * BluetoothGatt.getServices, so the result reflects whatever discovery has found so far.
 */
package com.briririo.smarthome.framework.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleGattService {
    private BleService.BLESDK sdk = BleService.BLESDK.ANDROID;
    private BluetoothGattService gattService;
    private String label;
    
    public BleGattService(BluetoothGattService gattService) {
        this.gattService = gattService;
        this.setDefaultLabel();
    }
    
    private void setDefaultLabel() {
        this.label = "Unknown Service";
    }
    
    public UUID getUuid() {
        return this.sdk == BleService.BLESDK.ANDROID ? this.gattService.getUuid() : null;
    }
    
    /**
     * Builds a new list of fresh wrappers on every call; with the fixed ANDROID sdk each platform
     * characteristic is wrapped once in the platform's order, and any other sdk value yields an
     * empty list.
     */
    public List<BleCharacteristic> getCharacteristics() {
        ArrayList<BleCharacteristic> characteristics = new ArrayList<>();
        if(this.sdk == BleService.BLESDK.ANDROID) {
            List<BluetoothGattCharacteristic> gattCharacteristics = this.gattService.getCharacteristics();

            BluetoothGattCharacteristic gattCharacteristic;
            // The add sits in the loop's update clause, so it runs after the body fetches the next
            // characteristic; each pass therefore wraps exactly the element just read.
            for(Iterator<BluetoothGattCharacteristic> characteristic = gattCharacteristics.iterator(); characteristic.hasNext(); characteristics.add(new BleCharacteristic(gattCharacteristic))) {
                gattCharacteristic = characteristic.next();
            }
        }

        return characteristics;
    }
}
