package com.briririo.smarthome.business.devicesetting.sdcard;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import cloudstub.LocalCameras;

/**
 * The SD card job: the screen asks the connected camera for its card and shows what it answers,
 * no card, or a card's sizes in GB (the used size from the rounded total and free sizes).
 */
@RunWith(RobolectricTestRunner.class)
public class SdcardActivityTest {

    @After
    public void tearDown() {
        LocalCameras.disconnectAll();
    }

    @Test
    public void cardStateIsShown() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000004").getDevice();

        SdcardActivity screen = open(model).get();
        assertEquals(screen.getString(R.string.deviceSettingSdCardUnmounted), text(screen, R.id.tv_sdcard_status));
        assertFalse(screen.findViewById(R.id.btn_sdcard_format).isEnabled());

        // the camera now has a card: 15000 MB, 3000 MB free
        AVAPIs.deviceReports(model.getDeviceId(), 45076,
                ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(15000).putInt(3000).put((byte) 1).array());
        screen = open(model).get();
        assertEquals(screen.getString(R.string.deviceSettingSdCardMounted), text(screen, R.id.tv_sdcard_status));
        assertEquals("14.65GB 2.93GB 11.72GB", text(screen, R.id.tv_sdcard_total) + " "
                + text(screen, R.id.tv_sdcard_available) + " " + text(screen, R.id.tv_sdcard_used));
        assertTrue(screen.findViewById(R.id.btn_sdcard_format).isEnabled());
    }

    /** Opens the screen and waits (up to 5 s) for the camera's answer, which takes its loading dialog away. */
    private static ActivityController<SdcardActivity> open(DeviceModel model) throws InterruptedException {
        ActivityController<SdcardActivity> screen = Robolectric.buildActivity(SdcardActivity.class,
                new Intent().putExtra("device_model", model)).setup();
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static String text(SdcardActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
