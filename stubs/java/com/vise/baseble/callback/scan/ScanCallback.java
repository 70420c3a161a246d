/*
 * Replacement for BaseBle's ScanCallback, written from its callers: one BLE scan on Android's
 * BluetoothLeScanner. Each result the filter accepts is kept in a store and reported; when the
 * scan timeout passes the scan stops and reports the store, or that nothing was found.
 */
package com.vise.baseble.callback.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;

public class ScanCallback extends android.bluetooth.le.ScanCallback {
    private final IScanCallback scanCallback;
    private final BluetoothLeDeviceStore store = new BluetoothLeDeviceStore();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private boolean scanning;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
            if (store.getDeviceList().isEmpty()) {
                scanCallback.onScanTimeout();
            } else {
                scanCallback.onScanFinish(store);
            }
        }
    };

    public ScanCallback(IScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public synchronized void start(BluetoothAdapter adapter, int timeoutMillis) {
        if (scanning) return;
        store.clear();
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            scanCallback.onScanTimeout();
            return;
        }
        scanning = true;
        scanner.startScan(this);
        handler.postDelayed(timeout, timeoutMillis);
    }

    public synchronized void stop() {
        if (!scanning) return;
        scanning = false;
        handler.removeCallbacks(timeout);
        scanner.stopScan(this);
    }

    /** Whether a device is reported; every device here. */
    protected boolean accept(BluetoothLeDevice device) {
        return true;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothLeDevice device = new BluetoothLeDevice(result.getDevice(), result.getRssi());
        if (!scanning || !accept(device)) return;
        store.addDevice(device);
        scanCallback.onDeviceFound(device);
    }

    @Override
    public void onScanFailed(int errorCode) {
        synchronized (this) {
            scanning = false;
            handler.removeCallbacks(timeout);
        }
        scanCallback.onScanTimeout();
    }
}
