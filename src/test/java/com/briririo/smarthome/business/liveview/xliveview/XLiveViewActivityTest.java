/*
 * Opens XLiveViewActivity for a camera built the way DeviceManager builds its connections, and
 * checks two things. First, the camera reaches connection state 1 and the screen leaves its
 * connecting overlay with the date picker shown. Second, the share icon stays hidden for a user
 * who is not the owner across a privacy mode change. The openLiveView helper stores the signed-in
 * user, registers the connection in DeviceManager's static list and builds the screen. It leaves
 * the controller in a field that tearDown destroys.
 */
package com.briririo.smarthome.business.liveview.xliveview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cloudstub.LocalCameras;

/**
 * The live view job: a bound camera (a connection the way DeviceManager builds it) opened on its
 * live view screen connects through the camera module, its video arrives, and the screen leaves
 * "connecting" and sets up its time line and date picker.
 */
@RunWith(RobolectricTestRunner.class)
public class XLiveViewActivityTest {

    /**
     * Set by openLiveView; stays null if a test fails before opening a screen, which tearDown
     * checks.
     */
    private ActivityController<XLiveViewActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // localDevices is static, so without this a camera from one test would still be registered
        // in the next.
        DeviceManager.localDevices.clear();
    }

    /** Signs in signedInUid, binds a camera that u-owner owns, and opens its live view screen. */
    private DeviceConnection openLiveView(String signedInUid, String deviceId, String deviceName) {
        UserInfoResult user = new UserInfoResult();
        user.setUid(signedInUid);
        // The screen reads the signed-in user from this cache entry; the camera's owner is fixed
        // to u-owner, so passing another uid makes the user a guest.
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo").put("sp_value_userinfo", user);
        DeviceModel model = new DeviceModel();
        model.setDeviceId(deviceId);
        model.setDeviceName(deviceName);
        model.setDevicePassword("admin");
        model.setModelCode("010320");
        model.setDeviceVersion("1.0.0");
        model.setUserId("u-owner");
        model.setStatus(1);
        DeviceConnection camera = new DeviceConnection(new DeviceManager(RuntimeEnvironment.getApplication()), model);
        DeviceManager.localDevices.add(camera);

        screen = Robolectric.buildActivity(XLiveViewActivity.class,
                new Intent().putExtra("device_model_index", model)).setup();
        return camera;
    }

    @Test
    public void liveViewConnectsTheCamera() throws Exception {
        DeviceConnection camera = openLiveView("u-owner", "CAMUID0000000001", "Porch");
        // Waits up to 250 × 20 ms, about 5 s, for the camera to report state 1, idling the main
        // looper between sleeps so callbacks posted to it run.
        for (int i = 0; i < 250 && camera.getConnectionState() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle delivers anything posted during the last pass of the loop.
        shadowOf(Looper.getMainLooper()).idle();

        XLiveViewActivity view = screen.get();
        LocalCameras.runMainAndClockUntil(() -> view.findViewById(R.id.ll_connecting_bg).getVisibility() == View.GONE);
        assertEquals(1, camera.getConnectionState());
        assertEquals("Porch", ((TextView) view.findViewById(R.id.tv_toolbar_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.ll_connecting_bg).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ll_click_refresh).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_date_pick).getVisibility());
    }

    @Test
    public void shareIconStaysHiddenFromAGuestWhenTheLiveViewComesBack() {
        openLiveView("u-guest", "CAMUID0000000002", "Yard");
        XLiveViewActivity view = screen.get();
        // The icon starts hidden because the signed-in uid differs from the owner's.
        assertEquals(View.GONE, view.findViewById(R.id.iv_toolbar_sub_icon).getVisibility());

        // The camera reports its privacy mode on, then off again.
        view.switchDisplayMode(1);
        view.switchDisplayMode(0);
        assertEquals(View.GONE, view.findViewById(R.id.iv_toolbar_sub_icon).getVisibility());
    }
}
