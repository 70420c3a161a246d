/*
 * Drives the live screens through real flows against the cloud the base class runs. A signed-in
 * owner binds two cameras with different model codes and logs in through the login screen. Each
 * camera is then opened from the live list, and the test waits until the chosen screen drops its
 * connecting overlay and shows its date picker. A second test opens the G screen directly for a
 * bound camera and closes it while a clarity reply is still queued. The opened screens and the
 * saved default zone are shared with tearDown, which undoes both after each test.
 */
package com.briririo.smarthome.business.liveview;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.liveview.gliveview.GLiveViewActivity;
import com.briririo.smarthome.business.liveview.sliveview.SLiveViewActivity;
import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/** The S and G live screens, opened from the live list for cameras in UTC, leave "connecting" as frames arrive. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensUtcCloudTest extends CloudStandInTestBase {

    /**
     * Captured when the test instance is built, before the test switches the JVM default to UTC,
     * so tearDown can restore it for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Every screen a test builds is added here so tearDown can pause, stop and destroy it even
     * when an assertion fails midway.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs after the screens are destroyed, so no later test inherits camera state from
        // LocalCameras.
        LocalCameras.disconnectAll();
        TimeZone.setDefault(zone);
    }

    @Test
    public void sAndGScreensLeaveConnectingForCamerasInUtc() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        LoginResult owner = CloudAccounts.signedIn(cloud, "utc@example.com", "secret12", "Uma");
        // Each model code is appended to the same prefix to give a distinct device id; the test
        // relies on the two codes opening different kinds of live screen, which the final
        // assertion checks.
        for (String model : new String[]{"010328", "010326"}) {
            CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", owner.getToken())
                    .addParam("deviceId", "CAMUID00000" + model).addParam("deviceName", "Cam " + model)
                    .addParam("devicePassword", "admin").addParam("modelCode", model)
                    .request(BaseResult.class));
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("utc@example.com");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("secret12");
        // Logging in through the real button makes the login screen start the live list, whose
        // intent is then used to build it.
        login.findViewById(R.id.btn_login).performClick();
        LiveViewListActivity list = Robolectric.buildActivity(LiveViewListActivity.class,
                CloudAccounts.nextStartedActivity(login)).setup().get();
        ListView mine = list.findViewById(R.id.lv_mydeices);
        // The list fills asynchronously from the cloud, so the main looper is pumped until both
        // bound cameras appear.
        runMainUntil(() -> mine.getCount() == 2);

        List<String> opened = new ArrayList<>();
        for (int row = 0; row < 2; row++) {
            // Position and id are both the row index; the click starts a live screen whose class
            // depends on the camera in that row.
            mine.performItemClick(null, row, row);
            Intent next = shadowOf(list).getNextStartedActivity();
            // Any class other than SLiveViewActivity is treated as the G screen.
            Class<? extends Activity> kind = next.getComponent().getClassName().equals(SLiveViewActivity.class.getName())
                    ? SLiveViewActivity.class : GLiveViewActivity.class;
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(kind, next).setup();
            screens.add(screen);
            Activity view = screen.get();
            // Both conditions must hold before the assertions: the overlay hidden and the date
            // picker icon shown.
            LocalCameras.runMainAndClockUntil(() -> view.findViewById(R.id.ll_connecting_bg).getVisibility() == View.GONE
                    && view.findViewById(R.id.iv_date_pick).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, view.findViewById(R.id.ll_connecting_bg).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.iv_date_pick).getVisibility());
            opened.add(kind.getSimpleName());
        }
        // Passes only if the two rows opened one screen of each kind.
        assertEquals(true, opened.contains("SLiveViewActivity") && opened.contains("GLiveViewActivity"));
    }

    @Test
    public void clarityReplyArrivingAsTheGScreenClosesIsDropped() throws Exception {
        // Puts a signed-in user into the cache the screen reads, with the same uid the camera
        // model names as its owner, without going through login.
        UserInfoResult user = new UserInfoResult();
        user.setUid("u-owner");
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo").put("sp_value_userinfo", user);
        DeviceModel model = new DeviceModel();
        model.setDeviceId("CAMUID0000010326");
        model.setDeviceName("Hall");
        model.setDevicePassword("admin");
        model.setModelCode("010326");
        model.setUserId("u-owner");
        model.setStatus(1);
        // The connection is registered in DeviceManager's static list, and the screen receives the
        // model through the intent extra.
        DeviceManager.localDevices.add(new DeviceConnection(new DeviceManager(RuntimeEnvironment.getApplication()), model));
        ActivityController<GLiveViewActivity> screen = Robolectric.buildActivity(GLiveViewActivity.class,
                new Intent().putExtra("device_model_index", model)).setup();
        GLiveViewActivity view = screen.get();
        LocalCameras.runMainAndClockUntil(() -> view.findViewById(R.id.ll_connecting_bg).getVisibility() == View.GONE);

        // Tapping the clarity button sends a request to the camera.
        view.findViewById(R.id.tv_sd).performClick();
        // The camera answers at once; its reply waits on the main looper while the user leaves.
        Thread.sleep(500);
        // The activity is destroyed before the main looper is idled, so the queued reply is
        // delivered only after the screen is gone; the test passes if that delivery throws
        // nothing.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, view.isDestroyed());
    }
}
