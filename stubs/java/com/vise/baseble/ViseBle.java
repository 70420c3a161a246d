/*
 * Replacement for BaseBle's ViseBle (the BLE library is not served by any registry), written from
 * its callers: scanning with Android's BluetoothLeScanner and connecting with BluetoothGatt, one
 * DeviceMirror per device.
 */
package com.vise.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.scan.IScanCallback;
import com.vise.baseble.callback.scan.ScanCallback;
import com.vise.baseble.common.BleConfig;
import com.vise.baseble.core.DeviceMirror;
import com.vise.baseble.core.DeviceMirrorPool;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;

/**
 * A single shared instance and config; init must run first, as it sets the context and adapter
 * that scanning and connecting use. Connecting adds one DeviceMirror per device to the pool and
 * does nothing for a device already in it. connectByMac stops the scan at the first device whose
 * address matches regardless of case, then connects to it; a scan that ends without a match
 * reports a connect failure.
 */
public class ViseBle {
    private static final ViseBle instance = new ViseBle();
    private static final BleConfig config = new BleConfig();
    private final DeviceMirrorPool deviceMirrorPool = new DeviceMirrorPool();
    private Context context;
    private BluetoothAdapter adapter;

    public static ViseBle getInstance() {
        return instance;
    }

    public static BleConfig config() {
        return config;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public DeviceMirrorPool getDeviceMirrorPool() {
        return deviceMirrorPool;
    }

    public void startScan(ScanCallback scanCallback) {
        scanCallback.start(adapter, config.getScanTimeout());
    }

    public void stopScan(ScanCallback scanCallback) {
        scanCallback.stop();
    }

    public void connect(BluetoothLeDevice device, IConnectCallback connectCallback) {
        if (deviceMirrorPool.getDeviceMirror(device) != null) return;
        DeviceMirror mirror = new DeviceMirror(device);
        deviceMirrorPool.addDeviceMirror(mirror);
        mirror.connect(context, connectCallback);
    }

    /** Scans for the device of this Bluetooth address, then connects to it. */
    public void connectByMac(final String mac, final IConnectCallback connectCallback) {
        final ScanCallback[] scan = new ScanCallback[1];
        scan[0] = new ScanCallback(new IScanCallback() {
            @Override
            public void onDeviceFound(BluetoothLeDevice device) {
                stopScan(scan[0]);
                connect(device, connectCallback);
            }

            @Override
            public void onScanFinish(BluetoothLeDeviceStore store) {
                onScanTimeout();
            }

            @Override
            public void onScanTimeout() {
                connectCallback.onConnectFailure(new BleException("device not found"));
            }
        }) {
            @Override
            protected boolean accept(BluetoothLeDevice device) {
                return mac.equalsIgnoreCase(device.getAddress());
            }
        };
        startScan(scan[0]);
    }

    public boolean isConnect(BluetoothLeDevice device) {
        DeviceMirror mirror = deviceMirrorPool.getDeviceMirror(device);
        return mirror != null && mirror.isConnected();
    }

    public void disconnect(BluetoothLeDevice device) {
        DeviceMirror mirror = deviceMirrorPool.getDeviceMirror(device);
        if (mirror != null) mirror.disconnect();
    }

    public void disconnect() {
        for (DeviceMirror mirror : deviceMirrorPool.getDeviceMirrorList()) {
            mirror.disconnect();
        }
    }
}
