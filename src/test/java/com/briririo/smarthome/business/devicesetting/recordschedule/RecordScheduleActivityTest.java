package com.briririo.smarthome.business.devicesetting.recordschedule;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.devicesetting.motionalerts.CheckableListAdapter;
import com.briririo.smarthome.business.devicesetting.motionalerts.IntervalActivity;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * The motion-alert job from the settings hub: recording turned on from Never, then the alert
 * interval opened with the camera's settings and a new one set on the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordScheduleActivityTest extends CloudStandInTestBase {

    @After
    public void tearDown() {
        LocalCameras.disconnectAll();
    }

    @Test
    public void intervalIsSetRightAfterRecordingIsTurnedOn() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000020").getDevice();
        // the camera records never; its alerts: every 2 minutes, sensitivity medium
        byte[] alerts = new byte[60];
        alerts[0] = 120;
        alerts[4] = 5;
        AVAPIs.deviceReports(model.getDeviceId(), 45075, alerts);
        Activity hub = Robolectric.buildActivity(DeviceSettingActivity.class,
                new Intent().putExtra("device_model", model)).setup().get();
        runMainAndClockUntil(() -> hub.findViewById(R.id.ci_online_alerts) != null);
        hub.findViewById(R.id.ci_online_alerts).performClick();
        Intent alertsIntent = shadowOf(hub).getNextStartedActivity();

        RecordScheduleActivity schedule = open(RecordScheduleActivity.class, alertsIntent);
        ((ListView) schedule.findViewById(R.id.lv_schedule_list)).performItemClick(null, 1, 1);
        CustomListItem intervalItem = schedule.findViewById(R.id.cli_interval);
        runMainAndClockUntil(() -> "2 minutes".equals(intervalItem.getRightText()));
        intervalItem.performClick();

        IntervalActivity interval = open(IntervalActivity.class, shadowOf(schedule).getNextStartedActivity());
        ListView choices = interval.findViewById(R.id.lv_interval_list);
        assertTrue(((CheckableListAdapter) choices.getAdapter()).getItemAt(1).isCheck());
        choices.performItemClick(null, 0, 0);
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // opened again, the screen reads recording on and the new interval from the camera
        CustomListItem readBack = open(RecordScheduleActivity.class, alertsIntent).findViewById(R.id.cli_interval);
        runMainAndClockUntil(() -> "1 minute".equals(readBack.getRightText()));
        assertEquals("1 minute", readBack.getRightText());
    }

    @Test
    public void alertSwitchIsSentWhenRecordingIsTurnedOnAgain() throws Exception {
        DeviceModel model = LocalCameras.connectedCamera("CAMUID0000000021").getDevice();
        // the camera records never; its one alert event, motion (type 0), is off
        byte[] alerts = new byte[60];
        alerts[5] = 1;
        AVAPIs.deviceReports(model.getDeviceId(), 45075, alerts);
        Intent intent = new Intent().putExtra("device_model", model);

        // recording turned on reads the alerts, and turned off again
        ListView modes = open(RecordScheduleActivity.class, intent).findViewById(R.id.lv_schedule_list);
        pick(modes, 1);
        pick(modes, 0);

        // on the next visit recording is turned on and motion alerts with it
        RecordScheduleActivity schedule = open(RecordScheduleActivity.class, intent);
        pick(schedule.findViewById(R.id.lv_schedule_list), 1);
        UISwitchButton motionOn = schedule.findViewById(R.id.uisb_switch_motion);
        motionOn.performClick();
        runMainAndClockUntil(motionOn::isChecked);
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        UISwitchButton motion = open(RecordScheduleActivity.class, intent).findViewById(R.id.uisb_switch_motion);
        runMainAndClockUntil(motion::isChecked);
        assertTrue(motion.isChecked());
    }

    /** Picks a recording mode and waits for the camera's answer. */
    private static void pick(ListView modes, int mode) throws InterruptedException {
        modes.performItemClick(null, mode, mode);
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the screen and waits for the camera's answer, which takes its loading dialog away. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }
}
