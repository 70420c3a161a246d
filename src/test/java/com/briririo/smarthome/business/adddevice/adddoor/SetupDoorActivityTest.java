package com.briririo.smarthome.business.adddevice.adddoor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.accessory.AccessoryActivity;
import com.briririo.smarthome.business.accessory.doorsensor.DoorPositionActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/**
 * A door sensor woken near the user's camera: the setup screen has the camera search and binds the
 * sensor on the cloud stand-in, and after a pull to refresh it is on the accessory list.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupDoorActivityTest {

    private static final String CAMERA = "CAMD1234567890ABCDEF";
    private static CloudState cloud;

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    @After
    public void tearDown() {
        ViseHttp.mPath = "";
        for (DeviceConnection camera : DeviceManager.localDevices) {
            camera.disconnect();
        }
        DeviceManager.localDevices.clear();
        DeviceManager.subDevices.clear();
    }

    @Test
    public void wokenSensorIsBoundAndListedUnderItsCamera() throws Exception {
        CloudAccounts.signUp(cloud, "dora@example.com", "secret12", "Dora");
        LoginResult login = CloudAccounts.logIn("dora@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        UserInfoResult user = new UserInfoResult();
        user.setEmail("dora@example.com");
        MemoryCache.getInstance().put("mcache_userinfo", user);
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        BaseResult<?> camera = CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", CAMERA).addParam("deviceName", "Hall").addParam("devicePassword", "admin")
                .request(BaseResult.class));
        assertEquals("0", camera.getCode());
        ActivityController<WorkBenchActivity> workBench = Robolectric.buildActivity(WorkBenchActivity.class).setup();
        waitFor(() -> !DeviceManager.localDevices.isEmpty());

        AVAPIs.deviceReports(CAMERA, 45101, new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 1, 4, 1});
        Intent setup = new Intent().putExtra("device_model", DeviceManager.localDevices.get(0).getDevice());
        SetupDoorActivity activity = Robolectric.buildActivity(SetupDoorActivity.class, setup).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        DeviceModel door = (DeviceModel) next.getSerializableExtra("accessory_device");

        assertEquals(DoorPositionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("8877665544332211 010401 DOOR-WD-CAMD", door.getDeviceId() + " " + door.getModelCode() + " " + door.getDeviceName());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                workBench.get().findViewById(R.id.fl_workmain_pullrefreshview), "mListener")).onRefresh();
        waitFor(() -> !DeviceManager.subDevices.isEmpty());
        Intent list = new Intent().putExtra("device_model", DeviceManager.localDevices.get(0).getDevice());
        AccessoryActivity accessories = Robolectric.buildActivity(AccessoryActivity.class, list).setup().get();
        TextView name = accessories.findViewById(R.id.gv_scenes).findViewById(R.id.tv_accessory_name);
        assertEquals("DOOR-WD-CAMD", name.getText().toString());
    }

    /** Runs the main looper, its clock going on with the wait, until the condition holds or 10 s pass. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
