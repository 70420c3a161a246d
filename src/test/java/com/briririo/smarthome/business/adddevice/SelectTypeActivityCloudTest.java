package com.briririo.smarthome.business.adddevice;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.briririo.smarthome.business.adddevice.adddoor.SetupDoorActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/** Adding an accessory to the user's camera, which runs the firmware its cloud record holds. */
@RunWith(RobolectricTestRunner.class)
public class SelectTypeActivityCloudTest extends CloudStandInTestBase {

    @After
    public void tearDown() {
        // Closes the camera connections the workbench opened, so they do not carry into the next
        // test.
        LocalCameras.disconnectAll();
    }

    @Test
    public void upToDateCameraGoesStraightToTheDoorSensorSetup() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "abe@example.com", "secret12", "Abe");
        CloudAccounts.bindCamera(login.getToken(), "CAMA1234567890ABCDEF", "Hall", "admin");
        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        // The workbench fills localDevices asynchronously, so the main looper and clock run until
        // a camera appears; without this wait, get(0) below would hit an empty list.
        runMainAndClockUntil(() -> !DeviceManager.localDevices.isEmpty());
        Intent open = new Intent().putExtra("device_model", DeviceManager.localDevices.get(0).getDevice());
        SelectTypeActivity types = Robolectric.buildActivity(SelectTypeActivity.class, open).setup().get();
        ListView list = types.findViewById(R.id.lv_select_type);
        DeviceTypeAdapter adapter = (DeviceTypeAdapter) list.getAdapter();
        // Clicks every row whose dictionary entry has model code "010401", the code the door
        // sensor is bound with in the rename test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("010401".equals(adapter.getDictAt(i).getModelCode())) {
                list.performItemClick(null, i, i);
            }
        }

        // getNextStartedActivity returns the intent the click started, and only its target class
        // is checked.
        assertEquals(SetupDoorActivity.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());
    }
}
