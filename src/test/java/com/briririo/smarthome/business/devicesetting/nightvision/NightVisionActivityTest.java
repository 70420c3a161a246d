package com.briririo.smarthome.business.devicesetting.nightvision;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The camera-setting job: night vision switched on through its screen is sent to the connected
 * camera, and the screen opened again reads it back from the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class NightVisionActivityTest {

    private DeviceConnection camera;

    @After
    public void tearDown() {
        camera.disconnect();
        DeviceManager.localDevices.clear();
    }

    @Test
    public void nightVisionSetIsReadBack() throws Exception {
        DeviceModel model = new DeviceModel();
        model.setDeviceId("CAMUID0000000002");
        model.setDevicePassword("admin");
        model.setStatus(1);
        camera = new DeviceConnection(new DeviceManager(RuntimeEnvironment.getApplication()), model);
        DeviceManager.localDevices.add(camera);
        camera.connect();
        waitFor(() -> camera.getConnectionState() == 1);

        ActivityController<NightVisionActivity> first = open(model);
        UISwitchButton switchButton = first.get().findViewById(R.id.uisb_nightvision_model);
        assertFalse(switchButton.isChecked());
        switchButton.performClick();
        waitFor(switchButton::isChecked);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        first.pause().stop().destroy();

        ActivityController<NightVisionActivity> second = open(model);
        assertTrue(((UISwitchButton) second.get().findViewById(R.id.uisb_nightvision_model)).isChecked());
        second.pause().stop().destroy();
    }

    /** Opens the screen and waits for the camera's answer, which takes its loading dialog away. */
    private static ActivityController<NightVisionActivity> open(DeviceModel model) throws InterruptedException {
        ActivityController<NightVisionActivity> screen = Robolectric.buildActivity(NightVisionActivity.class,
                new Intent().putExtra("device_model", model)).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
