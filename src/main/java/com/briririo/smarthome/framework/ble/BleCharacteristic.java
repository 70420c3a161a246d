/*
 * Wraps one Android GATT characteristic so the rest of the BLE layer can read its UUID and stage a
 * value without handling the platform type. The sdk field is fixed to ANDROID, so both public
 * accessors always reach the wrapped characteristic.
 */
package com.briririo.smarthome.framework.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

@SuppressLint("NewApi")
public class BleCharacteristic {
    private BleService.BLESDK sdk = BleService.BLESDK.ANDROID;
    private BluetoothGattCharacteristic gattCharacteristic;
    private String label;
    
    public BleCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.setGattCharacteristic(characteristic);
        this.setDefaultLabel();
    }
    
    private void setDefaultLabel() {
        this.label = "Unknown characteristic";
    }
    
    public UUID getUuid2() {
        return this.sdk == BleService.BLESDK.ANDROID ? this.getGattCharacteristic().getUuid() : null;
    }
    
    /**
     * Protected so GattClient, in the same package, can pass the platform object to BluetoothGatt
     * read, write and notification calls.
     */
    protected BluetoothGattCharacteristic getGattCharacteristic() {
        return this.gattCharacteristic;
    }
    
    /**
     * Only stores the bytes in the local characteristic object; nothing is sent until a later
     * writeCharacteristic call, such as GattClient.unbind, uses this characteristic.
     */
    public boolean setValue2(byte[] value) {
        return this.sdk == BleService.BLESDK.ANDROID ? this.getGattCharacteristic().setValue(value) : false;
    }
    
    protected void setGattCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        this.gattCharacteristic = gattCharacteristic;
    }
}
