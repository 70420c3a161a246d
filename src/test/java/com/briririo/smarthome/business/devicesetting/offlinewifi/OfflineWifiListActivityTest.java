/*
 * Signs in, binds a camera and lets the workbench connect it, then drops the connection so the
 * settings hub offers Wi-Fi setup over Bluetooth LE. BleCamera plays the camera's end of the link:
 * awaitWrite blocks for the next command with the given code and returns its bytes, and reply
 * feeds an answer back. networkPickedOverBle leaves the network list and the password screen in
 * the fields list and password. Each test drives those screens further, and tearDown destroys
 * them.
 */
package com.briririo.smarthome.business.devicesetting.offlinewifi;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.devicesetting.wifinetwork.DsWifiPwdSetActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import cloudstub.BleCamera;
import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * The Wi-Fi settings of a camera gone offline: the hub reaches it over Bluetooth LE at the address the
 * cloud keeps for it, lists its networks and sends it the one picked with its password; the camera's
 * side of the link is played here on Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineWifiListActivityTest extends CloudStandInTestBase {

    /**
     * The same name is used both to bind the camera and to build the BleCamera, so the two sides
     * agree.
     */
    private static final String BLE_NAME = "Briririo-Cam-G7";

    /**
     * Both fields are set by networkPickedOverBle, and tearDown relies on both.
     */
    private ActivityController<?> list, password;

    @After
    public void tearDown() {
        // Cleared so that later tests see no camera named as offline.
        System.clearProperty("standin.offlineCameras");
        LocalCameras.disconnectAll();
        // The refresh test destroys the password screen itself, which is why this line checks
        // first.
        if (!password.get().isDestroyed()) password.pause().stop().destroy();   // off the bus, where later tests' Bluetooth events go
        list.stop().destroy();
    }

    @Test
    public void offlineCameraGetsNetworkAndPasswordOverBle() throws Exception {
        BleCamera side = networkPickedOverBle();
        ((EditText) password.get().findViewById(R.id.et_wifiset_passwd)).setText("guest-pass");
        password.get().findViewById(R.id.tv_toolbar_right_content).performClick();

        // Each write is compared with the bytes BlueToothHelper.buildCommand makes for the same
        // code and encoded text, so the wire format is never spelled out here. Each reply comes
        // before the next write is awaited.
        assertEquals(BlueToothHelper.buildCommand("83", BlueToothHelper.encodeString("Guest")), side.awaitWrite("83"));
        side.reply("03", "00");
        assertEquals(BlueToothHelper.buildCommand("84", BlueToothHelper.encodeString("guest-pass")), side.awaitWrite("84"));
        side.reply("04", "00");
        side.reply("06", "00000000");     // joined: bound, result 0
        // The last dialog shown holds the outcome message.
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.tvText);
        assertEquals("Saved successfully.", said.getText().toString());
    }

    @Test
    public void refreshBackFromThePasswordPageListsEachNetworkOnce() throws Exception {
        BleCamera side = networkPickedOverBle();
        // The order mirrors the system going back: the top screen pauses, the list resumes, then
        // the top screen stops and is destroyed.
        password.pause();
        list.resume();
        password.stop().destroy();        // back to the list

        // The refresh icon asks the camera for its networks again. The same two "07" replies and
        // the closing "08" are fed back.
        list.get().findViewById(R.id.iv_toolbar_sub_icon).performClick();
        side.reply("07", "00" + BlueToothHelper.encodeString("Guest"));
        side.reply("07", "01" + BlueToothHelper.encodeString("HomeNet-5G"));
        side.reply("08", "00");
        // The icon shows again when the refresh ends, so the count is read only after that.
        runMainAndClockUntil(() -> list.get().findViewById(R.id.iv_toolbar_sub_icon).getVisibility() == View.VISIBLE);
        // There are two rows and not four, because networks already listed are not added a second
        // time.
        assertEquals(2, ((ListView) list.get().findViewById(R.id.lv_ds_wifi_list)).getCount());
    }

    /** The camera gone offline, its two networks listed over BLE from the hub, the second picked for its password. */
    private BleCamera networkPickedOverBle() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "gil@example.com", "secret12", "Gil");
        CloudAccounts.bindCamera(login.getToken(), "CAMG1234567890ABCDEF", BLE_NAME, "admin");  // as the gateway set-up binds it
        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        // The workbench connects the bound camera asynchronously. This waits until the camera is
        // listed and its state reads 1.
        runMainAndClockUntil(() -> !DeviceManager.localDevices.isEmpty() && DeviceManager.localDevices.get(0).getConnectionState() == 1);
        DeviceConnection camera = DeviceManager.localDevices.get(0);
        // The camera's id goes into the property before its link is dropped.
        System.setProperty("standin.offlineCameras", camera.getDeviceId());
        camera.disconnect();   // the camera goes offline

        // BleCamera.bluetoothOn returns the shadowed adapter, and the camera side below is built
        // on that same adapter.
        BluetoothAdapter adapter = BleCamera.bluetoothOn();
        DeviceSettingActivity hub = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("device_model", camera.getDevice())).setup().get();
        // The null check covers the time before the tip view exists. The text then confirms the
        // hub has shown the camera as offline.
        runMainAndClockUntil(() -> hub.findViewById(R.id.iv_devsetting_offline_tips) != null
                && "The device is offline. Tap to refresh.".contentEquals(((TextView) hub.findViewById(R.id.iv_devsetting_offline_tips)).getText()));
        // The Wi-Fi button starts the list screen. Its intent is taken from the hub's shadow and
        // built as the next activity.
        hub.findViewById(R.id.btn_wifi_setting).performClick();
        list = Robolectric.buildActivity(OfflineWifiListActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        // The camera side answers at the address AVAPIs.bluetoothAddress gives for the device id.
        BleCamera side = new BleCamera(adapter, AVAPIs.bluetoothAddress(camera.getDeviceId()), BLE_NAME);

        // The hub writes "8a", "82" and "8b" in that order. Each is answered with its "0x" code
        // and "00" before the network request "87" follows.
        side.awaitWrite("8a");            // the camera's password
        side.reply("0a", "00");
        side.awaitWrite("82");
        side.reply("02", "00");
        side.awaitWrite("8b");            // the country code
        side.reply("0b", "00");
        assertEquals(BlueToothHelper.buildCommand("87", ""), side.awaitWrite("87"));   // its networks
        // The two "07" replies carry an encoded SSID, each prefixed with its position, and "08"
        // follows them.
        side.reply("07", "00" + BlueToothHelper.encodeString("Guest"));
        side.reply("07", "01" + BlueToothHelper.encodeString("HomeNet-5G"));
        side.reply("08", "00");
        ListView networks = list.get().findViewById(R.id.lv_ds_wifi_list);
        runMainAndClockUntil(() -> networks.getCount() == 2);
        // Position 1 is picked, and the click starts the password screen.
        networks.performItemClick(null, 1, 1);
        password = Robolectric.buildActivity(DsWifiPwdSetActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        // The list is paused as the system would pause it behind the password screen. The refresh
        // test resumes it to go back.
        list.pause();
        return side;
    }
}
