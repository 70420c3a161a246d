package com.briririo.smarthome.business.devicesetting.offlinewifi;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.devicesetting.wifinetwork.DsWifiPwdSetActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.ble.HexUtil2;
import com.briririo.smarthome.framework.ble.common.BleUuids;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;
import com.vise.baseble.utils.HexUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * The Wi-Fi settings of a camera gone offline: the hub reaches it over Bluetooth LE by the name the
 * cloud keeps for it, lists its networks and sends it the one picked with its password; the camera's
 * side of the link is played here on Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineWifiListActivityTest extends CloudStandInTestBase {

    private static final String BLE_NAME = "Briririo-Cam-G7";

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private String lastWrite;
    private ActivityController<?> list, password;

    @After
    public void tearDown() {
        System.clearProperty("standin.offlineCameras");
        LocalCameras.disconnectAll();
        password.pause().stop().destroy();   // off the bus, where later tests' Bluetooth events go
        list.stop().destroy();
    }

    @Test
    public void offlineCameraGetsNetworkAndPasswordOverBle() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "gil@example.com", "secret12", "Gil");
        CloudAccounts.bindCamera(login.getToken(), "CAMG1234567890ABCDEF", BLE_NAME, "admin");  // as the gateway set-up binds it
        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        runMainAndClockUntil(() -> !DeviceManager.localDevices.isEmpty() && DeviceManager.localDevices.get(0).getConnectionState() == 1);
        DeviceConnection camera = DeviceManager.localDevices.get(0);
        System.setProperty("standin.offlineCameras", camera.getDeviceId());
        camera.disconnect();   // the camera goes offline

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        DeviceSettingActivity hub = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("device_model", camera.getDevice())).setup().get();
        runMainAndClockUntil(() -> hub.findViewById(R.id.iv_devsetting_offline_tips) != null
                && "The device is offline. Tap to refresh.".contentEquals(((TextView) hub.findViewById(R.id.iv_devsetting_offline_tips)).getText()));
        hub.findViewById(R.id.btn_wifi_setting).performClick();
        list = Robolectric.buildActivity(OfflineWifiListActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(device).setName(BLE_NAME);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) run(20);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(BleUuids.GattUuids.uartService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.GattUuids.uartRx,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleUuids.GattUuids.uartTx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleUuids.GattUuids.clientConfig, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());

        awaitWrite("8a");            // the camera's password
        reply("0a", "00");
        awaitWrite("82");
        reply("02", "00");
        awaitWrite("8b");            // the country code
        reply("0b", "00");
        assertEquals(BlueToothHelper.buildCommand("87", ""), awaitWrite("87"));   // its networks
        reply("07", "00" + BlueToothHelper.encodeString("Guest"));
        reply("07", "01" + BlueToothHelper.encodeString("HomeNet-5G"));
        reply("08", "00");
        ListView networks = list.get().findViewById(R.id.lv_ds_wifi_list);
        runMainAndClockUntil(() -> networks.getCount() == 2);
        networks.performItemClick(null, 1, 1);
        password = Robolectric.buildActivity(DsWifiPwdSetActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        list.pause();
        ((EditText) password.get().findViewById(R.id.et_wifiset_passwd)).setText("guest-pass");
        password.get().findViewById(R.id.tv_toolbar_right_content).performClick();

        assertEquals(BlueToothHelper.buildCommand("83", BlueToothHelper.encodeString("Guest")), awaitWrite("83"));
        reply("03", "00");
        assertEquals(BlueToothHelper.buildCommand("84", BlueToothHelper.encodeString("guest-pass")), awaitWrite("84"));
        reply("04", "00");
        reply("06", "00000000");     // joined: bound, result 0
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.tvText);
        assertEquals("Saved successfully.", said.getText().toString());
    }

    /** The camera's notification with a reply frame. */
    private void reply(String cmd, String data) throws InterruptedException {
        notify.setValue(HexUtil2.fromHexString(BlueToothHelper.buildCommand(cmd, data)));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        run(40);
    }

    /** The next frame of the given command the app writes to the camera, within 5 s. */
    private String awaitWrite(String cmd) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            String frame = written == null ? "" : HexUtil.encodeHexStr(written);
            if (frame.startsWith("a5" + cmd) && !frame.equals(lastWrite)) {
                lastWrite = frame;
                return frame;
            }
            run(20);
        }
        return null;
    }

    private static void run(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
