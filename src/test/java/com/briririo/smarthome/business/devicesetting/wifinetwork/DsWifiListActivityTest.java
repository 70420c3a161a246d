/*
 * Drives a connected local camera's device settings hub into its Wi-Fi list and checks two
 * outcomes: picking a network returns that network to the next screen, and a camera that was never
 * connected gets the no-networks dialog instead. The first test gets to the list the way a user
 * does, through the hub's Wi-Fi row, and builds the list activity from the intent the hub started.
 * Cameras connected in a test stay connected until tearDown disconnects them all.
 */
package com.briririo.smarthome.business.devicesetting.wifinetwork;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/** The hub's Wi-Fi list: the camera's networks in range (stubs/iotc/wifi-networks.txt), one picked. */
@RunWith(RobolectricTestRunner.class)
public class DsWifiListActivityTest extends CloudStandInTestBase {

    /**
     * Runs after each test, so a camera connected in one test is not still connected when the next
     * test starts.
     */
    @After
    public void tearDown() {
        LocalCameras.disconnectAll();
    }

    @Test
    public void networkIsPickedWithNoDialogOverTheList() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000026").getDevice();
        Activity hub = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("device_model", model)).setup().get();
        // The Wi-Fi row is looked up only after the hub has loaded, so the main looper and clock
        // run until it exists before it is clicked.
        runMainAndClockUntil(() -> hub.findViewById(R.id.ci_online_wifi) != null);
        hub.findViewById(R.id.ci_online_wifi).performClick();
        // The hub's click only records the intent and Robolectric does not start it, so the list
        // activity is built by hand from that captured intent.
        Activity list = Robolectric.buildActivity(DsWifiListActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        ListView networks = list.findViewById(R.id.lv_ds_wifi_list);
        runMainAndClockUntil(() -> networks.getCount() == 2);   // the one the camera is on goes above the list

        // Checks every dialog shown so far: any dialog still showing must not be the text dialog
        // (the one holding tvText), which the second test expects as the no-networks tip.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(!dialog.isShowing() || dialog.findViewById(R.id.tvText) == null);
        }
        // Position 0 is the first network in the list; the view and id arguments are not needed
        // for the click.
        networks.performItemClick(null, 0, 0);
        // The chosen network comes back as a parcelable extra on the intent that the list starts.
        APInfo picked = shadowOf(list).getNextStartedActivity().getParcelableExtra("intent_key_result_apinfo");
        assertEquals("HomeNet-5G", picked.getSsid());
    }

    @Test
    public void aCameraNoLongerHeldGetsTheNoNetworksDialog() {
        // A bare model with only its id set, for a camera that no connectedCamera call has made.
        DeviceModel removed = new DeviceModel();
        removed.setDeviceId("CAMUID0000000027");
        Activity list = Robolectric.buildActivity(DsWifiListActivity.class, new Intent().putExtra("device_model", removed)).setup().get();
        // No looper is run here, so the dialog must already be showing by the time setup returns.
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.tvText);
        assertEquals(list.getString(R.string.deviceSettingNoWifiTips), said.getText().toString());
    }
}
