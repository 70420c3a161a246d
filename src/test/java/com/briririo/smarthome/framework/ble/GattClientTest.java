/*
 * Starts BleSdkService under Robolectric with Bluetooth switched on by BleCamera and connects its
 * BLE manager to a device address. It then simulates a disconnect with status GATT_FAILURE and
 * checks that the GATT client opened by the service was closed.
 */
package com.briririo.smarthome.framework.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.briririo.smarthome.framework.ble.service.BleSdkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import cloudstub.BleCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GattClientTest {

    private ServiceController<BleSdkService> service;

    @After
    public void tearDown() {
        // service is assigned only inside the test, so tearDown relies on the test having built
        // it.
        service.destroy();
    }

    @Test
    public void aConnectionThatFailsWithAStatusOtherThan8Or133IsClosed() {
        BluetoothAdapter adapter = BleCamera.bluetoothOn();
        service = Robolectric.buildService(BleSdkService.class).create();
        service.get().getBleManager().connect("00:11:22:33:44:55");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        // The first GATT registered on the shadow device is the one that connect opened.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }
}
