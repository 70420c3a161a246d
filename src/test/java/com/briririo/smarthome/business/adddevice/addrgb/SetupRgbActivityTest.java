package com.briririo.smarthome.business.adddevice.addrgb;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.adddevice.DeviceTypeAdapter;
import com.briririo.smarthome.business.adddevice.SelectTypeActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * The RGB light picked from the type list of the user's gateway camera: woken while the set-up
 * searches, it is listed, added, and bound under the camera on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupRgbActivityTest extends CloudStandInTestBase {

    private static final String CAMERA = "CAMR1234567890ABCDEF";

    @After
    public void tearDown() {
        LocalCameras.disconnectAll();
    }

    @Test
    public void lightPickedFromTheTypeListIsBoundUnderItsCamera() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "rita@example.com", "secret12", "Rita");
        CloudAccounts.bindCamera(login.getToken(), CAMERA, "Hall", "admin");
        DeviceConnection camera = LocalCameras.connectedCamera(CAMERA);
        // The type screen receives this same model object, carrying this model code and firmware
        // version.
        camera.getDevice().setModelCode("010330");
        camera.getDevice().setDeviceVersion("8.1.10.11");

        SelectTypeActivity types = Robolectric.buildActivity(SelectTypeActivity.class, new Intent()
                .putExtra("extra_device_type", "accessory").putExtra("device_model", camera.getDevice())).setup().get();
        ListView typeList = types.findViewById(R.id.lv_select_type);
        DeviceTypeAdapter typeAdapter = (DeviceTypeAdapter) typeList.getAdapter();
        for (int i = 0; i < typeAdapter.getCount(); i++) {
            if ("010403".equals(typeAdapter.getDictAt(i).getModelCode())) {
                typeList.performItemClick(null, i, i);
            }
        }
        // Building the screen from the intent the click started gives it exactly the extras
        // SelectTypeActivity put in.
        SetupRgbActivity setup = Robolectric.buildActivity(SetupRgbActivity.class,
                shadowOf(types).getNextStartedActivity()).setup().get();
        // The condition is never true, so the main looper and clock run until the helper gives up,
        // letting the setup screen start before the light is reported.
        runMainAndClockUntil(() -> false);
        // Here the report comes after the setup has started running, unlike the door test, where
        // it comes first.
        AVAPIs.deviceReports(CAMERA, 45101, new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 1, 4, 3});
        runMainAndClockUntil(() -> setup.findViewById(R.id.lv_lights) != null);
        ListView lights = setup.findViewById(R.id.lv_lights);
        // Row 0's view is built straight from the adapter and its add button is clicked, with no
        // layout of the list.
        lights.getAdapter().getView(0, null, lights).findViewById(R.id.bt_add_light).performClick();
        TextView result = setup.findViewById(R.id.tv_nav_three_bottom);
        // contentEquals accepts the CharSequence that getText returns, which need not be a String.
        runMainAndClockUntil(() -> "Added".contentEquals(result.getText()));

        // The accessories are queried with this token. get(0) below relies on the new account
        // having bound no other accessory.
        BaseResult<List<DeviceModel>> accessories = CloudAccounts.await(ViseHttp.POST("/api/userdevice/queryByType")
                .addParam("token", login.getToken()).addParam("type", "accessory")
                .request(new TypeToken<BaseResult<List<DeviceModel>>>() { }.getType()));
        DeviceModel light = accessories.getData().get(0);
        assertEquals("Added", result.getText().toString());
        // Id, model code, name and gateway are compared as one string, and the gateway must be the
        // camera's id.
        assertEquals("3837363534333231 010403 BRIRIRIO-3837 " + CAMERA, light.getDeviceId() + " " + light.getModelCode()
                + " " + light.getDeviceName() + " " + light.getGatewayDeviceId());
    }
}
