package com.briririo.smarthome.business.adddevice.adddoor;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.accessory.AccessoryActivity;
import com.briririo.smarthome.business.accessory.doorsensor.DoorPositionActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * A door sensor woken near the user's camera: the setup screen has the camera search and binds the
 * sensor on the cloud stand-in, and after a pull to refresh it is on the accessory list.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupDoorActivityTest extends CloudStandInTestBase {

    /**
     * This one id is used for the cloud bind and for the device report, so both refer to the same
     * camera.
     */
    private static final String CAMERA = "CAMD1234567890ABCDEF";

    @After
    public void tearDown() {
        LocalCameras.disconnectAll();
        // subDevices is static and the refresh below fills it, so it is cleared to keep this
        // sensor out of later tests.
        DeviceManager.subDevices.clear();
    }

    @Test
    public void wokenSensorIsBoundAndListedUnderItsCamera() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "dora@example.com", "secret12", "Dora");
        BaseResult<?> camera = CloudAccounts.bindCamera(login.getToken(), CAMERA, "Hall", "admin");
        // Checking the bind's result code here makes a failed camera bind show up at this point
        // rather than as a later timeout.
        assertEquals("0", camera.getCode());
        ActivityController<WorkBenchActivity> workBench = Robolectric.buildActivity(WorkBenchActivity.class).setup();
        runMainAndClockUntil(() -> !DeviceManager.localDevices.isEmpty());

        // The camera reports the sensor before the setup screen is opened; the values are passed
        // as they stand.
        AVAPIs.deviceReports(CAMERA, 45101, new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 1, 4, 1});
        Intent setup = new Intent().putExtra("device_model", DeviceManager.localDevices.get(0).getDevice());
        SetupDoorActivity activity = Robolectric.buildActivity(SetupDoorActivity.class, setup).setup().get();
        // Search and bind run asynchronously, so the test waits until a next activity has been
        // started. peek leaves the intent in place for the line below to take.
        runMainAndClockUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        DeviceModel door = (DeviceModel) next.getSerializableExtra("accessory_device");

        assertEquals(DoorPositionActivity.class.getName(), next.getComponent().getClassName());
        // Id, model code and name are compared as one string, so a failure shows all three
        // together.
        assertEquals("8877665544332211 010401 DOOR-WD-CAMD", door.getDeviceId() + " " + door.getModelCode() + " " + door.getDeviceName());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                workBench.get().findViewById(R.id.fl_workmain_pullrefreshview), "mListener")).onRefresh();
        // The refresh listener, called through reflection just above, reloads the devices; the
        // test waits until a sensor appears in subDevices.
        runMainAndClockUntil(() -> !DeviceManager.subDevices.isEmpty());
        Intent list = new Intent().putExtra("device_model", DeviceManager.localDevices.get(0).getDevice());
        AccessoryActivity accessories = Robolectric.buildActivity(AccessoryActivity.class, list).setup().get();
        // findViewById returns the first tv_accessory_name inside gv_scenes, which is the only
        // sensor this account has bound.
        TextView name = accessories.findViewById(R.id.gv_scenes).findViewById(R.id.tv_accessory_name);
        assertEquals("DOOR-WD-CAMD", name.getText().toString());
    }
}
