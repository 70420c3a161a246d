package com.briririo.smarthome.framework.event;

import com.vise.baseble.core.BluetoothGattChannel;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.xsnow.event.IEvent;

/**
 * The outcome of a read or write on a Bluetooth channel. The setters return the event so one
 * instance can be filled and posted again.
 */
public class CallbackDataEvent implements IEvent {
    private byte[] data;
    private boolean success;
    private BluetoothLeDevice bluetoothLeDevice;
    private BluetoothGattChannel bluetoothGattChannel;

    public CallbackDataEvent setData(byte[] data) {
        this.data = data;
        return this;
    }

    public CallbackDataEvent setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public CallbackDataEvent setBluetoothLeDevice(BluetoothLeDevice bluetoothLeDevice) {
        this.bluetoothLeDevice = bluetoothLeDevice;
        return this;
    }

    public CallbackDataEvent setBluetoothGattChannel(BluetoothGattChannel bluetoothGattChannel) {
        this.bluetoothGattChannel = bluetoothGattChannel;
        return this;
    }
}
