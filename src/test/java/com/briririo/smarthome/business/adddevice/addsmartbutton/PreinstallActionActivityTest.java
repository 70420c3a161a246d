package com.briririo.smarthome.business.adddevice.addsmartbutton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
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

import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/** A newly bound smart button shows its preset scenes, and each click item opens its own scene. */
@RunWith(RobolectricTestRunner.class)
public class PreinstallActionActivityTest {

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
    public void clickAndDoubleClickOpenTheirPresetScenes() throws Exception {
        CloudAccounts.signUp(cloud, "bea@example.com", "secret12", "Bea");
        LoginResult login = CloudAccounts.logIn("bea@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "CAMB1234567890ABCDEF").addParam("devicePassword", "admin").request(BaseResult.class));
        BaseResult<DeviceModel> button = CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "0807060504030201").addParam("modelCode", "010407").addParam("deviceName", "SMARTBUTTON-CAMB")
                .addParam("gatewayDeviceId", "CAMB1234567890ABCDEF").request(new TypeToken<BaseResult<DeviceModel>>() { }.getType()));

        Activity screen = Robolectric.buildActivity(PreinstallActionActivity.class,
                new Intent().putExtra("intent_devicemode", button.getData())).setup().get();
        CustomListItem click = screen.findViewById(R.id.ci_single_click);
        CustomListItem doubleClick = screen.findViewById(R.id.ci_double_click);
        for (int i = 0; i < 250 && click.getRightText().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        click.performClick();
        Intent clickScene = shadowOf(screen).getNextStartedActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        doubleClick.performClick();
        Intent doubleClickScene = shadowOf(screen).getNextStartedActivity();

        assertEquals("SMARTBUTTON-CAMB click|SMARTBUTTON-CAMB double click", click.getRightText() + "|" + doubleClick.getRightText());
        assertEquals(SceneInfomationActivity.class.getName(), clickScene.getComponent().getClassName());
        assertEquals("SMARTBUTTON-CAMB click intent_smart_button_click", ((Scene) clickScene.getSerializableExtra("scene_detail"))
                .getSceneName() + " " + clickScene.getStringExtra("intent_smart_button"));
        assertEquals("SMARTBUTTON-CAMB double click intent_smart_button_double_click", ((Scene) doubleClickScene
                .getSerializableExtra("scene_detail")).getSceneName() + " " + doubleClickScene.getStringExtra("intent_smart_button"));
    }
}
