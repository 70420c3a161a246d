package com.briririo.smarthome.business.devicesetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.devicesetting.devname.ModifyDevNameActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/**
 * Renaming a bound camera (ModifyDevNameActivity) and unbinding it (DevSettingPresenter), each
 * seen in the live list.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameAndRemoveDeviceCloudTest {

    private static CloudState cloud;

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    @Before
    @After
    public void resetPath() {
        ViseHttp.mPath = "";
    }

    @Test
    public void renamedCameraIsListedUnderItsNewNameAndGoneOnceRemoved() throws Exception {
        CloudAccounts.signUp(cloud, "ren@example.com", "secret12", "Ren");
        LoginResult login = CloudAccounts.logIn("ren@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        UserInfoResult user = new UserInfoResult();
        user.setEmail("ren@example.com");
        MemoryCache.getInstance().put("mcache_userinfo", user);
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "CAMUID0000000002").addParam("deviceName", "Camera").addParam("devicePassword", "pw")
                .request(BaseResult.class));

        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        waitFor(() -> DeviceManager.findDevice("CAMUID0000000002") != null);
        DeviceModel camera = DeviceManager.findDevice("CAMUID0000000002").getDevice();

        ModifyDevNameActivity rename = Robolectric.buildActivity(ModifyDevNameActivity.class,
                new Intent().putExtra("device_model", camera)).setup().get();
        ((EditText) rename.findViewById(R.id.et_devname_input)).setText("Porch");
        rename.findViewById(R.id.tv_toolbar_right_content).performClick();
        assertEquals(true, waitFor(rename::isFinishing));
        LiveViewListActivity list = Robolectric.buildActivity(LiveViewListActivity.class).setup().get();
        ListView mine = list.findViewById(R.id.lv_mydeices);
        waitFor(() -> mine.getCount() == 1);
        assertEquals("Porch", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.tv_device_name)).getText());

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        DevSettingPresenter presenter = new DevSettingPresenter(settings);
        presenter.setView(new DeviceSettingContract.DeviceSettingView() {
            public void showOffline(int code) { }
            public void onOffline() { }
            public void reconnect() { }
            public void showOnline() { }
            public void showSnapshot(String filePath) { }
            public void showFirmware(FirmwareUpdateResp resp) { }
            public void showVersion(String version) { }
            public void hideLoading() { }
            public void showNotification(Integer on) { }
        });
        presenter.refreshDevice("CAMUID0000000002");
        presenter.removeDevice();
        assertEquals(true, waitFor(settings::isFinishing));
        assertEquals(null, DeviceManager.findDevice("CAMUID0000000002"));
        Intent back = shadowOf(settings).getNextStartedActivity();
        LiveViewListActivity after = Robolectric.buildActivity(LiveViewListActivity.class, back).setup().get();
        assertEquals(true, waitFor(() -> after.findViewById(R.id.ll_livelist).getVisibility() == View.GONE));
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns whether it holds. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}
