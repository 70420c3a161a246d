/*
 * Opens TimeZoneActivity for a connected camera and waits for the zone list and the current zone
 * name. It then picks the zone at position 4 and leaves through the toolbar's navigation button. A
 * fresh screen must then show the picked zone. That second screen reads its name from the camera,
 * so a match shows the camera kept the zone.
 */
package com.briririo.smarthome.business.devicesetting.timezone;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.model.TimezoneModel;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * The time-zone job: the zones listed from the cloud, one picked and set on the camera as the
 * screen is left; opened again, the screen shows the camera's zone as the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneActivityTest extends CloudStandInTestBase {

    @After
    public void tearDown() {
        // Connections are static, so each test's camera is dropped before the next test.
        LocalCameras.disconnectAll();
    }

    @Test
    public void pickedZoneIsSetOnTheCamera() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000003").getDevice();

        ActivityController<TimeZoneActivity> first = open(model);
        ListView list = first.get().findViewById(R.id.lv_timezone_list);
        // The expected zone is read from the adapter at the same position the click uses, before
        // the click.
        TimezoneModel picked = ((TimezoneAdapter) list.getAdapter()).getZone(4);
        list.performItemClick(null, 4, 4);
        // No wait is needed here: picking updates the label on the spot.
        assertEquals(picked.getAppDisplay(), nameShown(first));
        // The navigation button is found by type, as an ImageButton among the toolbar's children,
        // and every such child is clicked.
        for (int i = 0; i < ((Toolbar) first.get().findViewById(R.id.tb_common_toolbar)).getChildCount(); i++) {
            View child = ((Toolbar) first.get().findViewById(R.id.tb_common_toolbar)).getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        // The screen finishes only after asynchronous work, so the looper and clock are run until
        // it does.
        runMainAndClockUntil(first.get()::isFinishing);
        assertTrue(first.get().isFinishing());
        // The first screen is destroyed, so the second starts with no state left over.
        first.pause().stop().destroy();

        ActivityController<TimeZoneActivity> second = open(model);
        assertEquals(picked.getAppDisplay(), nameShown(second));
        second.pause().stop().destroy();
    }

    /** Opens the screen and waits for the zone list. */
    private static ActivityController<TimeZoneActivity> open(DeviceModel model) throws InterruptedException {
        ActivityController<TimeZoneActivity> screen = Robolectric.buildActivity(TimeZoneActivity.class,
                new Intent().putExtra("device_model", model)).setup();
        ListView list = screen.get().findViewById(R.id.lv_timezone_list);
        // Both the cloud's zone list and the camera's current name must arrive, in either order.
        // The adapter is expected to be set by the time setup returns.
        runMainAndClockUntil(() -> list.getAdapter().getCount() > 0 && nameShown(screen).length() > 0);
        return screen;
    }

    private static String nameShown(ActivityController<TimeZoneActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.tv_timezone_name)).getText().toString();
    }
}
