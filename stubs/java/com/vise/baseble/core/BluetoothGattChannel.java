/*
 * Replacement for BaseBle's BluetoothGattChannel, written from its callers: one characteristic
 * (and optional descriptor) of a connected GATT, bound for one kind of operation.
 */
package com.vise.baseble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.vise.baseble.common.PropertyType;

import java.util.UUID;

public class BluetoothGattChannel {
    private final BluetoothGatt gatt;
    private final PropertyType propertyType;
    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final UUID descriptorUUID;

    private BluetoothGattChannel(Builder b) {
        gatt = b.gatt;
        propertyType = b.propertyType;
        serviceUUID = b.serviceUUID;
        characteristicUUID = b.characteristicUUID;
        descriptorUUID = b.descriptorUUID;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    /** Names the channel's service, characteristic and descriptor, e.g. for its notify listener. */
    public String getGattInfoKey() {
        return serviceUUID + "+" + characteristicUUID + "+" + descriptorUUID;
    }

    UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    /** The bound characteristic, or null when the GATT has no such service or characteristic. */
    BluetoothGattCharacteristic getCharacteristic() {
        BluetoothGattService service = gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    public static class Builder {
        private BluetoothGatt gatt;
        private PropertyType propertyType;
        private UUID serviceUUID;
        private UUID characteristicUUID;
        private UUID descriptorUUID;

        public Builder setBluetoothGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
            return this;
        }

        public Builder setPropertyType(PropertyType propertyType) {
            this.propertyType = propertyType;
            return this;
        }

        public Builder setServiceUUID(UUID serviceUUID) {
            this.serviceUUID = serviceUUID;
            return this;
        }

        public Builder setCharacteristicUUID(UUID characteristicUUID) {
            this.characteristicUUID = characteristicUUID;
            return this;
        }

        public Builder setDescriptorUUID(UUID descriptorUUID) {
            this.descriptorUUID = descriptorUUID;
            return this;
        }

        public BluetoothGattChannel builder() {
            return new BluetoothGattChannel(this);
        }
    }
}
