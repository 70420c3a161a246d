/*
 * Walks a firmware update end to end. A signed-in account binds a camera and the cloud publishes a
 * newer release; the hub badges its device-info row, the offer screen starts the upgrade, and the
 * upgrade screen is driven to its success dialog. A fresh hub then reads the new version. The
 * upgrade screen's timers run on RxJava's computation scheduler, which is swapped for a
 * TestScheduler so that long waits pass in one-second steps while the camera restarts on real
 * threads. A second test opens the offer screen for a camera that has no connection here.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The hub's firmware update: a newer release published for the camera's model is offered, installed and kept. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeCloudTest extends CloudStandInTestBase {

    @After
    public void tearDown() {
        // Restores RxJava's default schedulers, which the first test replaces, so later tests run
        // on real time.
        RxJavaPlugins.reset();
        LocalCameras.disconnectAll();
    }

    @Test
    public void newerReleaseIsOfferedInstalledAndReported() throws Exception {
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "fay@example.com", "secret12", "Fay");
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo_account").put("sp_vlaue_account", "fay@example.com");
        CloudAccounts.bindCamera(login.getToken(), "CAMF1234567890ABCDEF", "Hall", "admin");
        // The version published here is the one the hub must show at the end.
        cloud.release("010320", "8.1.10.12", 0, new byte[]{1, 2, 3});
        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        runMainAndClockUntil(() -> !DeviceManager.localDevices.isEmpty() && DeviceManager.localDevices.get(0).getConnectionState() == 1);
        DeviceConnection camera = DeviceManager.localDevices.get(0);
        Intent open = new Intent().putExtra("device_model", camera.getDevice());
        ActivityController<DeviceSettingActivity> hub = Robolectric.buildActivity(DeviceSettingActivity.class, open).setup();
        // Waits for the badge, the hub's sign that an update is on offer.
        runMainAndClockUntil(() -> badged(hub.get().findViewById(R.id.ci_online_devinfo)));
        hub.get().findViewById(R.id.ci_online_devinfo).performClick();
        // The intent goes through a parcel first, so the offer screen gets a DeviceModel read back
        // from bytes and not the same object.
        UpdateSoftWareActivity offer = Robolectric.buildActivity(UpdateSoftWareActivity.class,
                parcelled(shadowOf(hub.get()).getNextStartedActivity())).setup().get();
        // The hub is paused and stopped as it would be behind the offer screen.
        hub.pause().stop();
        runMainAndClockUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        offer.findViewById(R.id.btn_update).performClick();
        // peek leaves the started intent in place, so the next build can take it.
        runMainAndClockUntil(() -> shadowOf(offer).peekNextStartedActivity() != null);

        // The upgrade screen polls every 3 s, waits 90 s for the install, then asks the reconnected camera.
        TestScheduler clock = new TestScheduler();
        // This is set before the upgrade screen is built, so its timers use the clock. From here,
        // computation timers fire only when the clock advances.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Robolectric.buildActivity(FirwareUpgradeActivity.class, shadowOf(offer).getNextStartedActivity()).setup();
        TextView said = null;
        // Runs at most 200 simulated seconds, well past the 3 s polls and the 90 s install wait.
        // The loop stops as soon as a result dialog shows.
        for (int second = 0; second < 200 && said == null; second++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            // The short real sleep lets other threads post their work before the main looper runs
            // what is queued.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to 150 × 20 ms = 3 s of real time for the camera to reconnect before the
            // next simulated second.
            for (int wait = 0; wait < 150 && camera.getConnectionState() != 1; wait++) {
                Thread.sleep(20); // the camera restarts (in about a second) when the updater finds it offline
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // said becomes non-null only from a showing dialog, so the loop goes on otherwise.
            said = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.tvText) : null;
        }
        // If no dialog came within the 200 seconds, the actual value is null and the assertion
        // fails.
        assertEquals("Firmware updated successfully.", said == null ? null : said.getText().toString());

        // A fresh hub built from the same intent reads the version again.
        TextView version = Robolectric.buildActivity(DeviceSettingActivity.class, open).setup().get().findViewById(R.id.tv_device_version);
        // Waits until the label ends with "12", the last part of the published version.
        runMainAndClockUntil(() -> version.getText().toString().endsWith("12"));
        assertEquals("Version: 8.1.10.12", version.getText().toString());
    }

    @Test
    public void updateScreenOfACameraNotConnectedHereShowsItsVersion() {
        // The camera is a bare DeviceModel that is never connected, so the version shown can come
        // only from the model itself.
        DeviceModel camera = new DeviceModel();
        camera.setDeviceId("CAMN1234567890ABCDEF");
        camera.setDeviceVersion("8.1.10.11");
        UpdateSoftWareActivity screen = Robolectric.buildActivity(UpdateSoftWareActivity.class,
                new Intent().putExtra("device_model", camera)).setup().get();

        assertEquals("8.1.10.11", ((TextView) screen.findViewById(R.id.tv_dev_version)).getText().toString());
    }

    /** The intent as the system hands it on: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading back what was written. The parcel is recycled once
        // the copy is made.
        parcel.setDataPosition(0);
        Intent read = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /** Whether the row shows its red badge (a visible "1"). */
    private static boolean badged(ViewGroup row) {
        // row is null before the hub inflates it. The loop then never runs, and the result is
        // false.
        for (int i = 0; row != null && i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // Any visible TextView child whose text is "1" counts as the badge.
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE && "1".contentEquals(((TextView) child).getText())) {
                return true;
            }
        }
        return false;
    }
}
