/*
 * Signs in an account whose scene set in use is marked old, and checks that the work bench opens
 * the scene migration screen with that old scene. The batch tests build family Home with two
 * cameras reporting old firmware, open the migration and start the batch firmware update. The
 * update is driven by a TestScheduler clock for timed work, the trampoline for io work and short
 * real sleeps for camera restarts. One run lets the update finish and completes the migration; the
 * other keeps a camera unreachable and expects the batch to stop and offer a retry.
 */
package com.briririo.smarthome.business.workbench.main;

import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.familyedit.scene.OTABatchUpdateActivity;
import com.briririo.smarthome.business.family.familyedit.scene.OtaBatchUpdateAdapter;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.business.workbench.main.scene.Scenes;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

/** An account still on an old scene set of the app's earlier scene system is asked to migrate it. */
@RunWith(RobolectricTestRunner.class)
public class SceneMigrateCloudTest extends CloudStandInTestBase {
    private SceneMigrateActivity migrate;
    private ActivityController<OTABatchUpdateActivity> ota;

    @Before
    @After
    public void reset() throws InterruptedException {
        // ota is set only by the batch tests and may already have been destroyed by the test
        // itself.
        if (ota != null && !ota.get().isDestroyed()) {
            ota.pause().stop().destroy();
        }
        System.clearProperty("standin.offlineCameras");
        // Drops the io and computation scheduler handlers that runBatchUpdate installs.
        RxJavaPlugins.reset();
        ExecutorService restarts = IOTCManager.executors; // a restart queued there reconnects its camera: let them end first
        IOTCManager.executors = Executors.newCachedThreadPool();
        restarts.shutdown();
        // Waits at most five seconds; a restart still running after that is not waited for.
        restarts.awaitTermination(5, TimeUnit.SECONDS);
        LocalCameras.disconnectAll(); // static, filled by the device list the bench loads
        // The family connections are disconnected before the map is cleared, so none stays open
        // without an entry.
        DeviceManager.familyDevices.values().forEach(family -> family.forEach(DeviceConnection::disconnect));
        DeviceManager.familyDevices.clear(); // static too: an earlier family "Home" would meet the wait for this one
    }

    @Test
    public void workBenchOpensTheMigrationOfTheSceneSetInUse() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "olga@example.com", "secret12", "Olga");
        cloud.oldSceneSetInUse("olga@example.com", "2");
        Intent next = CloudAccounts.nextStartedActivity(Robolectric.buildActivity(WorkBenchActivity.class).setup().get());

        assertEquals(SceneMigrateActivity.class.getName(), next.getComponent().getClassName());
        // The old scene travels as a serializable extra and must carry the scene set's name.
        assertEquals("Home", ((Scenes) next.getSerializableExtra("intent_old_scene")).getName());
    }

    @Test
    public void migrationFinishesAfterTheBatchFirmwareUpdateOfTheFamilysCameras() throws Exception {
        // An empty UID list leaves both cameras reachable.
        runBatchUpdate("");
        ota.get().findViewById(R.id.btn_ota_batch_update_close).performClick();
        ota.pause().stop().destroy();
        // Lets two seconds of main-looper time pass after the update screen closes, so anything it
        // posted with a shorter delay runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        migrate.findViewById(R.id.bt_update_scenes).performClick();

        // Pressing the button again after the update must switch the background to the privacy
        // scene image.
        assertEquals(R.mipmap.bg_scene_privacy, shadowOf(((ImageView) migrate.findViewById(R.id.iv_scenes_bg)).getDrawable())
                .getCreatedFromResId());
        assertTrue(CloudAccounts.runMainUntil(migrate::isFinishing));
    }

    @Test
    public void batchUpdateEndsWhenACameraStaysUnreachable() throws Exception {
        OtaBatchUpdateAdapter batch = runBatchUpdate("CAMATTICMIGRATE");

        // The batch has stopped updating.
        assertFalse(batch.getBatchUpdating());
        // Row 0 is Attic, the unreachable camera, and it must offer a retry.
        View attic = batch.getView(0, null, null);
        assertEquals("Attic", ((TextView) attic.findViewById(R.id.tv_ota_batch_update_device_nick)).getText().toString());
        assertEquals(ota.get().getString(R.string.updateSceneFirmwareRetryLabel),
                ((TextView) attic.findViewById(R.id.tv_ota_update)).getText().toString());
    }

    /** Opens the migration of Otto's family "Home" (cameras Attic and Cellar on old firmware), makes the cameras of the
     * comma-separated UIDs unreachable and runs the batch firmware update until it ends or 300 s pass on its clock. */
    private OtaBatchUpdateAdapter runBatchUpdate(String unreachable) throws Exception {
        String token = CloudAccounts.signedInWithUserInfo(cloud, "otto@example.com", "secret12", "Otto").getToken();
        // Stores the account email in the shared-preference cache the app reads for the signed-in
        // account.
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo_account").put("sp_vlaue_account", "otto@example.com");
        BaseResult<FamilyBean> family = CloudAccounts.await(ViseHttp.POST("/api/family/create").addParam("token", token)
                .addParam("familyName", "Home").request(new TypeToken<BaseResult<FamilyBean>>() { }.getType()));
        String pids = "";
        for (String name : new String[]{"Attic", "Cellar"}) {
            // Gives CAMATTICMIGRATE and CAMCELLARMIGRATE, the form the unreachable argument must
            // use.
            String uid = "CAM" + name.toUpperCase() + "MIGRATE";
            byte[] info = new byte[192]; // the camera's device info: firmware 8.1.9.20 at offset 128
            System.arraycopy("8.1.9.20".getBytes(), 0, info, 128, 8);
            // The device info is registered under type 45064 before binding, so each camera
            // reports the old firmware when asked.
            AVAPIs.deviceReports(uid, 45064, info);
            BaseResult<DeviceModel> camera = CloudAccounts.bindCamera(token, uid, name, "admin");
            // Joins the two cloud pids with one comma for addDevices.
            pids += (pids.isEmpty() ? "" : ",") + camera.getData().getPid();
        }
        CloudAccounts.await(ViseHttp.POST("/api/family/addDevices").addParam("token", token)
                .addParam("familyId", family.getData().getFamilyId()).addParam("deviceIds", pids).request(BaseResult.class));
        cloud.oldSceneSetInUse("otto@example.com", "3");
        Intent prompt = CloudAccounts.nextStartedActivity(Robolectric.buildActivity(WorkBenchActivity.class).setup().get());
        // Waits for both bound cameras and for the single family's connection list, which the
        // batch update and the loop below use.
        runMainAndClockUntil(() -> DeviceManager.localDevices.size() == 2 && DeviceManager.familyDevices.size() == 1);
        migrate = Robolectric.buildActivity(SceneMigrateActivity.class, prompt).setup().get();
        migrate.findViewById(R.id.bt_update_scenes).performClick();

        // The firmware check answers at once (io on the caller's thread); each update polls its download every 3 s,
        // waits 90 s for the install, then asks the reconnected camera.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Timed computation work advances only when the loop below moves this clock, so the 3 s
        // polls and the 90 s wait take no real time.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ota = Robolectric.buildActivity(OTABatchUpdateActivity.class,
                shadowOf(migrate).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Set only after the update screen has loaded, so both cameras were reachable until the
        // update starts.
        System.setProperty("standin.offlineCameras", unreachable);
        ota.get().findViewById(R.id.btn_ota_batch_update).performClick();
        OtaBatchUpdateAdapter batch = (OtaBatchUpdateAdapter) ((ListView) ota.get()
                .findViewById(R.id.lv_ota_batch_update_devices)).getAdapter();
        List<DeviceConnection> cameras = DeviceManager.familyDevices.get("Home");
        // Each pass moves the clock one second, for up to 300 passes, stopping as soon as the
        // batch ends.
        for (int second = 0; second < 300 && batch.getBatchUpdating(); second++) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            // The first wait always sleeps once; further 20 ms sleeps, up to 150 in all (3 s), go
            // on while any camera that is not marked offline is not back in state 1.
            for (int wait = 0; wait < 150 && (wait == 0 || cameras.stream()
                    .anyMatch(c -> c.getConnectionState() != 1 && !IOTCAPIs.isOffline(c.getDeviceId()))); wait++) {
                Thread.sleep(20); // a reachable camera restarts (in about a second) when the update finds it offline
            }
            // Runs main-thread work the update posted during this second before the clock moves
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return batch;
    }
}
