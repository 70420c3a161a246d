package com.briririo.smarthome.business.devicesetting.sdcard;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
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

import cloudstub.LocalCameras;

/**
 * The SD card job: the screen asks the connected camera for its card and shows what it answers,
 * no card, or a card's sizes in GB (the used size from the rounded total and free sizes); a format
 * the camera accepts empties the card.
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

        // the camera's card: 15000 MB, 3000 MB free
        SdcardActivity screen = open(model).get();
        assertEquals(screen.getString(R.string.deviceSettingSdCardMounted), text(screen, R.id.tv_sdcard_status));
        assertEquals("14.65GB 2.93GB 11.72GB", sizes(screen));
        assertTrue(screen.findViewById(R.id.btn_sdcard_format).isEnabled());

        // the card is taken out
        AVAPIs.deviceReports(model.getDeviceId(), 45076, new byte[12]);
        screen = open(model).get();
        assertEquals(screen.getString(R.string.deviceSettingSdCardUnmounted), text(screen, R.id.tv_sdcard_status));
        assertFalse(screen.findViewById(R.id.btn_sdcard_format).isEnabled());
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000005").getDevice();
        SdcardActivity screen = open(model).get();

        screen.findViewById(R.id.btn_sdcard_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        String formatting = screen.getString(R.string.deviceSettingSdCardFormatTimerTips);
        runMainAndClockUntil(() -> formatting.equals(loadingText()));
        assertEquals(formatting, loadingText());

        screen = open(model).get();
        assertEquals("14.65GB 14.65GB 0.00GB", sizes(screen));
    }

    @Test
    public void screenClosesForACameraNoLongerListed() {
        DeviceModel model = new DeviceModel();
        model.setDeviceId("CAMUID0000000006");
        SdcardActivity screen = Robolectric.buildActivity(SdcardActivity.class,
                new Intent().putExtra("device_model", model)).setup().get();
        assertTrue(screen.isFinishing());
    }

    /** Opens the screen and waits (up to 5 s) for the camera's answer, which takes its loading dialog away. */
    private static ActivityController<SdcardActivity> open(DeviceModel model) throws InterruptedException {
        ActivityController<SdcardActivity> screen = Robolectric.buildActivity(SdcardActivity.class,
                new Intent().putExtra("device_model", model)).setup();
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static String sizes(SdcardActivity screen) {
        return text(screen, R.id.tv_sdcard_total) + " " + text(screen, R.id.tv_sdcard_available) + " " + text(screen, R.id.tv_sdcard_used);
    }

    /** The label of the loading dialog shown last (KProgressHUD: a wheel, then the label). */
    private static String loadingText() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private static String text(SdcardActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
