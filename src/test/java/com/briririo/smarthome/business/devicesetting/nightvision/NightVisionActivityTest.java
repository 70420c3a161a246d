/*
 * Connects a camera through LocalCameras and switches night vision on in NightVisionActivity. It
 * then checks that a second, fresh instance of the screen reads the setting as on, so the value
 * has to come back from the camera and not from the first screen's state. runMainAndClockUntil
 * advances the main looper and the clock until each asynchronous answer from the camera shows.
 */
package com.briririo.smarthome.business.devicesetting.nightvision;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.LocalCameras;

/**
 * The camera-setting job: night vision switched on through its screen is sent to the connected
 * camera, and the screen opened again reads it back from the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class NightVisionActivityTest {

    @After
    public void tearDown() {
        // Camera connections are static across tests, so dropping them keeps one test's camera out
        // of the next.
        LocalCameras.disconnectAll();
    }

    @Test
    public void nightVisionSetIsReadBack() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000002").getDevice();

        ActivityController<NightVisionActivity> first = open(model);
        UISwitchButton switchButton = first.get().findViewById(R.id.uisb_nightvision_model);
        // The connected camera starts with night vision off, so the click below is a real change.
        assertFalse(switchButton.isChecked());
        switchButton.performClick();
        // The switch turns on first. The loading dialog closing afterwards marks the camera's
        // answer to the write, and only after that is the screen torn down.
        runMainAndClockUntil(switchButton::isChecked);
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The first screen is fully destroyed, so the second cannot reuse its state.
        first.pause().stop().destroy();

        ActivityController<NightVisionActivity> second = open(model);
        assertTrue(((UISwitchButton) second.get().findViewById(R.id.uisb_nightvision_model)).isChecked());
        second.pause().stop().destroy();
    }

    /** Opens the screen and waits for the camera's answer, which takes its loading dialog away. */
    private static ActivityController<NightVisionActivity> open(DeviceModel model) throws InterruptedException {
        ActivityController<NightVisionActivity> screen = Robolectric.buildActivity(NightVisionActivity.class,
                new Intent().putExtra("device_model", model)).setup();
        // The screen's loading dialog must be the latest dialog, or this check throws. It closes
        // when the camera answers the read.
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }
}
