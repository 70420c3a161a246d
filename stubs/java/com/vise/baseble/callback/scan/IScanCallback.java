/*
 * Replacement for BaseBle's IScanCallback, written from its callers: devices found by a scan and
 * its end.
 */
package com.vise.baseble.callback.scan;

import com.vise.baseble.model.BluetoothLeDevice;
import com.vise.baseble.model.BluetoothLeDeviceStore;

public interface IScanCallback {
    void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

    /** The scan timed out having found the devices in the store. */
    void onScanFinish(BluetoothLeDeviceStore bluetoothLeDeviceStore);

    /** The scan timed out having found nothing, or could not run. */
    void onScanTimeout();
}
