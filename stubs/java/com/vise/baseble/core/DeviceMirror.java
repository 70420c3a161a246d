/*
 * Replacement for BaseBle's DeviceMirror, written from its callers: one BLE device's connection
 * on Android's BluetoothGatt. It connects (with the configured timeout and retries), discovers the
 * services, then carries the reads, writes and notifications of the channels bound to it.
 */
package com.vise.baseble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vise.baseble.ViseBle;
import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.common.PropertyType;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connects one device and carries its GATT traffic: connect posts a task that arms the connect
 * timeout and opens the GATT, a connected state starts service discovery, and successful discovery
 * marks the mirror connected and reports it. A drop before that point, unless the app asked to
 * disconnect, reopens the GATT after the retry interval while retries remain, and then fails,
 * removing the mirror from the pool; a drop after it reports onDisconnect. Reads, writes and
 * notify setup use the channel bound for their PropertyType, one channel and callback per type
 * with a later bind replacing the earlier, and their GATT results go to that type's callback. A
 * changed characteristic goes to the listener registered under the bound notify or indicate
 * channel's key when its UUID matches that channel's.
 */
public class DeviceMirror {
    /** The standard client characteristic configuration descriptor, which switches notifications on. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothLeDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<PropertyType, BluetoothGattChannel> channels = new ConcurrentHashMap<>();
    private final Map<PropertyType, IBleCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, IBleCallback> notifyListeners = new ConcurrentHashMap<>();
    private Context context;
    private IConnectCallback connectCallback;
    private volatile BluetoothGatt gatt;
    private volatile boolean connected;
    private volatile boolean activeDisconnect;
    private int retries;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (!connected) {
                closeGatt();
                fail("connect timeout");
            }
        }
    };

    private final Runnable open = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(connectTimeout, ViseBle.config().getConnectTimeout());
            gatt = device.getDevice().connectGatt(context, false, gattCallback);
        }
    };

    public DeviceMirror(BluetoothLeDevice device) {
        this.device = device;
    }

    public BluetoothLeDevice getBluetoothLeDevice() {
        return device;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(Context context, IConnectCallback connectCallback) {
        this.context = context;
        this.connectCallback = connectCallback;
        activeDisconnect = false;
        retries = 0;
        handler.post(open);
    }

    public void disconnect() {
        activeDisconnect = true;
        handler.removeCallbacks(open);
        if (connected) {
            gatt.disconnect();
        } else if (connectCallback != null) {
            closeGatt();
            fail("disconnected before connecting");
        }
    }

    public void bindChannel(IBleCallback callback, BluetoothGattChannel channel) {
        channels.put(channel.getPropertyType(), channel);
        callbacks.put(channel.getPropertyType(), callback);
    }

    public void setNotifyListener(String gattInfoKey, IBleCallback listener) {
        notifyListeners.put(gattInfoKey, listener);
    }

    public void writeData(byte[] data) {
        BluetoothGattCharacteristic c = characteristic(PropertyType.PROPERTY_WRITE);
        if (c == null) return;
        c.setValue(data);
        if (!gatt.writeCharacteristic(c)) failed(PropertyType.PROPERTY_WRITE, "write not started");
    }

    public void readData() {
        BluetoothGattCharacteristic c = characteristic(PropertyType.PROPERTY_READ);
        if (c == null) return;
        if (!gatt.readCharacteristic(c)) failed(PropertyType.PROPERTY_READ, "read not started");
    }

    /** Switches on notifications (false) or indications (true) of the channel bound for them. */
    public void registerNotify(boolean isIndication) {
        PropertyType type = isIndication ? PropertyType.PROPERTY_INDICATE : PropertyType.PROPERTY_NOTIFY;
        BluetoothGattCharacteristic c = characteristic(type);
        if (c == null) return;
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
        if (!gatt.setCharacteristicNotification(c, true) || d == null) {
            failed(type, "notify not enabled");
            return;
        }
        d.setValue(isIndication ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(d)) failed(type, "notify not enabled");
    }

    private BluetoothGattCharacteristic characteristic(PropertyType type) {
        BluetoothGattChannel channel = channels.get(type);
        BluetoothGattCharacteristic c = channel == null || gatt == null ? null : channel.getCharacteristic();
        if (c == null) failed(type, "no " + type + " channel");
        return c;
    }

    private void done(PropertyType type, byte[] value, int status) {
        IBleCallback callback = callbacks.get(type);
        if (callback == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(value, channels.get(type), device);
        } else {
            callback.onFailure(new BleException(type + " failed, gatt status " + status));
        }
    }

    private void failed(PropertyType type, String description) {
        IBleCallback callback = callbacks.get(type);
        if (callback != null) callback.onFailure(new BleException(description));
    }

    private void fail(String description) {
        handler.removeCallbacks(connectTimeout);
        ViseBle.getInstance().getDeviceMirrorPool().removeDeviceMirror(this);
        connectCallback.onConnectFailure(new BleException(description));
    }

    private void closeGatt() {
        BluetoothGatt g = gatt;
        if (g != null) g.close();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
            g.close();
            if (connected) {
                connected = false;
                ViseBle.getInstance().getDeviceMirrorPool().removeDeviceMirror(DeviceMirror.this);
                connectCallback.onDisconnect(activeDisconnect);
            } else if (!activeDisconnect && retries < ViseBle.config().getConnectRetryCount()) {
                retries++;
                handler.removeCallbacks(connectTimeout);
                handler.postDelayed(open, ViseBle.config().getConnectRetryInterval());
            } else if (!activeDisconnect) {
                fail("connect failed, gatt status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.removeCallbacks(connectTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                connectCallback.onConnectSuccess(DeviceMirror.this);
            } else {
                g.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            done(PropertyType.PROPERTY_WRITE, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            done(PropertyType.PROPERTY_READ, c.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean indication = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            done(indication ? PropertyType.PROPERTY_INDICATE : PropertyType.PROPERTY_NOTIFY, d.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            for (PropertyType type : new PropertyType[]{PropertyType.PROPERTY_NOTIFY, PropertyType.PROPERTY_INDICATE}) {
                BluetoothGattChannel channel = channels.get(type);
                IBleCallback listener = channel == null ? null : notifyListeners.get(channel.getGattInfoKey());
                if (listener != null && c.getUuid().equals(channel.getCharacteristicUUID())) {
                    listener.onSuccess(c.getValue(), channel, device);
                }
            }
        }
    };
}
