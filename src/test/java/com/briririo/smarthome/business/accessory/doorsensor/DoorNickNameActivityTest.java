package com.briririo.smarthome.business.accessory.doorsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/** Renaming a door sensor bound under the user's camera on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoorNickNameActivityTest {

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
    }

    @Test
    public void blankNameIsRefusedAndANewNameIsSavedOnTheCloud() throws Exception {
        CloudAccounts.signUp(cloud, "nick@example.com", "secret12", "Nick");
        LoginResult login = CloudAccounts.logIn("nick@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "CAMN1234567890ABCDEF").addParam("devicePassword", "admin").request(BaseResult.class));
        BaseResult<DeviceModel> door = CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "0102030405060708").addParam("modelCode", "010401").addParam("deviceName", "DOOR-WD-CAMN")
                .addParam("gatewayDeviceId", "CAMN1234567890ABCDEF").request(new TypeToken<BaseResult<DeviceModel>>() { }.getType()));

        Activity screen = Robolectric.buildActivity(DoorNickNameActivity.class,
                new Intent().putExtra("device_model", door.getData())).setup().get();
        TextView input = screen.findViewById(R.id.et_nick_input);
        assertEquals("DOOR-WD-CAMN", input.getText().toString());
        input.setText("   ");
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        assertEquals(screen.getString(R.string.deviceSettingDeviceNameEmptyTips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
        input.setText(" Back door ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        BaseResult<DeviceModel> saved = CloudAccounts.await(ViseHttp.GET("/api/userdevice/detail/" + door.getData().getPid())
                .addParam("token", login.getToken()).request(new TypeToken<BaseResult<DeviceModel>>() { }.getType()));
        assertEquals("Back door", saved.getData().getDeviceName());
    }
}
