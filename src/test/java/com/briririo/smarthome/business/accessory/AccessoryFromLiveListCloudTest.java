package com.briririo.smarthome.business.accessory;

import static cloudstub.CloudAccounts.runMainUntil;
import static cloudstub.LocalCameras.runMainAndClockUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.accessory.doorsensor.DoorNickNameActivity;
import com.briririo.smarthome.business.accessory.doorsensor.DoorNotificationActivity;
import com.briririo.smarthome.business.accessory.doorsensor.DoorSensorFrag;
import com.briririo.smarthome.business.accessory.rgb.RgbFrag;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;
import com.tutk.IOTC.AVAPIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * A hub's accessories, bound on the cloud stand-in, reached from the live list as it loads them: the
 * hub's Accessories screen, a light opened while its hub connects or closed while it is unreachable, a door
 * sensor's notification and its renaming.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryFromLiveListCloudTest extends CloudStandInTestBase {

    @After
    public void tearDown() {
        // The tests share static state, so tearDown clears the offline-camera property, the Rx
        // error handler, the connected cameras and DeviceManager.subDevices; otherwise one test's
        // hub or accessories would carry into the next.
        System.clearProperty("standin.offlineCameras");
        RxJavaPlugins.reset();
        LocalCameras.disconnectAll();
        DeviceManager.subDevices.clear();
    }

    /** Signs a new user in, binds the hub and its accessories (id, model code, name) and loads the live list. */
    private LiveViewListActivity liveList(String hub, String... accessories) throws Exception {
        // The e-mail is made from the hub id, so each test signs in as a different user.
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, hub + "@example.com", "secret12", "Hal");
        CloudAccounts.bindCamera(login.getToken(), hub, "Hall", "admin");
        // The accessories come in triples (id, model code, name), so the varargs length must be a
        // multiple of 3.
        for (int i = 0; i < accessories.length; i += 3) {
            CloudAccounts.bindAccessory(login.getToken(), accessories[i], accessories[i + 1], accessories[i + 2], hub);
        }
        LiveViewListActivity list = Robolectric.buildActivity(LiveViewListActivity.class).setup().get();
        ListView mine = list.findViewById(R.id.lv_mydeices);
        // Loading is asynchronous: the wait lasts until the list shows the hub and subDevices
        // holds one entry per triple.
        runMainUntil(() -> mine.getCount() == 1 && DeviceManager.subDevices.size() == accessories.length / 3);
        assertEquals(1, mine.getCount());
        return list;
    }

    @Test
    public void hubsAccessoriesScreenListsTheBoundAccessories() throws Exception {
        // Four accessories are bound, so the Accessories grid must show four items.
        LiveViewListActivity list = liveList("CAMH1234567890ABCDEF", "1122334455667788", "010401", "Door",
                "44332211", "010402", "Bell", "3837363534333231", "010403", "Lamp", "8877665544332211", "010407", "Button");
        ListView mine = list.findViewById(R.id.lv_mydeices);
        // The setting icon on the hub's row starts DeviceSettingActivity.
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.iv_livelist_right_setting).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DeviceSettingActivity.class.getName(), next.getComponent().getClassName());
        DeviceSettingActivity settings = Robolectric.buildActivity(DeviceSettingActivity.class, next).setup().get();
        // The linkage item is looked up until it is found, with the clock running on, before it
        // can be clicked.
        runMainAndClockUntil(() -> settings.findViewById(R.id.ci_device_linkage) != null);
        settings.findViewById(R.id.ci_device_linkage).performClick();
        // The linkage item starts AccessoryActivity, which is built from that intent.
        Activity accessories = Robolectric.buildActivity(AccessoryActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        assertEquals(4, ((GridView) accessories.findViewById(R.id.gv_scenes)).getCount());
    }

    @Test
    public void lightOpenedWhileItsHubConnectsIsQueried() throws Exception {
        liveList("CAML1234567890ABCDEF", "3132333435363738", "010403", "Lamp");
        // The hub is still in connection state 4, not the state 1 that LocalCameras waits for,
        // when the light's screen opens.
        assertEquals(4, DeviceManager.findDevice("CAML1234567890ABCDEF").getConnectionState());
        AVAPIs.deviceReports("CAML1234567890ABCDEF", 45125, new byte[]{1, 0, 80}); // the light is on, manual, at 80
        Activity light = Robolectric.buildActivity(AccessoryModifyActivity.class,
                new Intent().putExtra("accessory_device", DeviceManager.subDevices.get(0).getDevice())).setup().get();
        runMainUntil(() -> false); // 10 s, past the offline timer's 5 s

        // The level of 80 from the report reaches the seek bar, and no OkDialog was shown while
        // the hub was still connecting.
        assertEquals(80, ((SeekBar) light.findViewById(R.id.sb_lightSeekBar)).getProgress());
        assertEquals(false, ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof OkDialog));
    }

    @Test
    public void doorSensorsNotificationSwitchedOnReadsOnWhenReentered() throws Exception {
        liveList("CAMD1234567890ABCDEF", "2122232425262728", "010401", "Door");
        Intent open = new Intent().putExtra("accessory_device", DeviceManager.subDevices.get(0).getDevice());
        ActivityController<AccessoryModifyActivity> sensor = openSensor(open);
        notificationSwitch(sensor).performClick();
        // The click counts as applied once the static DoorSensorFrag.eventNotice reads 1.
        runMainAndClockUntil(() -> DoorSensorFrag.eventNotice == 1);
        sensor.pause().stop().destroy(); // leaving it disconnects the hub

        // Reopening with the same intent builds a new notification screen, whose switch must show
        // on.
        assertEquals(true, notificationSwitch(openSensor(open)).isChecked());
    }

    @Test
    public void doorSensorRenamedFromItsDetailShowsTheNewNameThere() throws Exception {
        liveList("CAMR1234567890ABCDEF", "5152535455565758", "010401", "Door");
        ActivityController<AccessoryModifyActivity> sensor = openSensor(
                new Intent().putExtra("accessory_device", DeviceManager.subDevices.get(0).getDevice()));
        TextView name = sensor.get().findViewById(R.id.tv_device_name);
        name.performClick();
        // Clicking the name starts DoorNickNameActivity, which is built from that intent.
        Activity rename = Robolectric.buildActivity(DoorNickNameActivity.class, shadowOf(sensor.get()).getNextStartedActivity()).setup().get();
        sensor.pause(); // under the rename screen
        ((TextView) rename.findViewById(R.id.et_nick_input)).setText("Back door");
        // The toolbar's right item saves the new name, and the rename screen finishes afterwards.
        rename.findViewById(R.id.tv_toolbar_right_content).performClick();
        runMainUntil(rename::isFinishing);

        // The name view of the paused sensor screen, fetched before the rename, must show the new
        // name.
        assertEquals("Back door", name.getText().toString());
    }

    @Test
    public void lightOfAnUnreachableHubClosedBeforeItsTimerThrowsNothing() throws Exception {
        liveList("CAMU1234567890ABCDEF", "6162636465666768", "010403", "Lamp");
        System.setProperty("standin.offlineCameras", "CAMU1234567890ABCDEF");
        DeviceManager.findDevice("CAMU1234567890ABCDEF").disconnect(); // the hub goes unreachable
        List<Throwable> thrown = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(thrown::add); // what would end the app on a phone
        Robolectric.buildActivity(AccessoryModifyActivity.class,
                new Intent().putExtra("accessory_device", DeviceManager.subDevices.get(0).getDevice())).setup().pause().stop().destroy();
        runMainUntil(() -> false); // 10 s, past the offline timer's 5 s

        // Comparing with an empty list makes a failure print every throwable that reached the
        // handler.
        assertEquals(new ArrayList<>(), thrown);
    }

    @Test
    public void lightClosedLeavesNoListenerOnItsHub() throws Exception {
        liveList("CAMC1234567890ABCDEF", "7172737475767778", "010403", "Lamp");
        DeviceConnection hub = DeviceManager.findDevice("CAMC1234567890ABCDEF");
        // The hub is connected explicitly and the test waits for state 1, so the light's report
        // can reach the screen.
        hub.connectWithCallback();
        runMainAndClockUntil(() -> hub.getConnectionState() == 1);
        AVAPIs.deviceReports("CAMC1234567890ABCDEF", 45125, new byte[]{1, 0, 80});
        // RgbFrag listeners are counted before the screen opens, so any left by the light show up
        // as a difference.
        long before = lights();
        ActivityController<AccessoryModifyActivity> light = Robolectric.buildActivity(AccessoryModifyActivity.class,
                new Intent().putExtra("accessory_device", DeviceManager.subDevices.get(0).getDevice())).setup();
        // Waiting for the reported level on the seek bar shows that the screen received the hub's
        // data before it closes.
        runMainUntil(() -> ((SeekBar) light.get().findViewById(R.id.sb_lightSeekBar)).getProgress() == 80);
        light.pause().stop().destroy();

        // After the screen is destroyed the count must return to the one taken before it opened.
        assertEquals(before, lights());
    }

    private static long lights() {
        // The count runs inside a block synchronized on DeviceManager.listeners, holding its
        // monitor while the stream walks it.
        synchronized (DeviceManager.listeners) {
            return DeviceManager.listeners.stream().filter(listener -> listener instanceof RgbFrag).count();
        }
    }

    /** The sensor's screen once its status has come (its battery shown). */
    private ActivityController<AccessoryModifyActivity> openSensor(Intent open) throws InterruptedException {
        ActivityController<AccessoryModifyActivity> sensor = Robolectric.buildActivity(AccessoryModifyActivity.class, open).setup();
        CustomListItem battery = sensor.get().findViewById(R.id.ci_battery);
        // The battery showing 100% marks that the sensor's status has arrived, with the clock
        // running on during the wait.
        runMainAndClockUntil(() -> "100%".equals(battery.getRightText()));
        return sensor;
    }

    /** The notification screen the sensor's item opens: its notification switch. */
    private CompoundButton notificationSwitch(ActivityController<AccessoryModifyActivity> sensor) {
        // Clicking the notification item starts DoorNotificationActivity; the switch is taken from
        // that newly built screen.
        sensor.get().findViewById(R.id.ci_door_notification).performClick();
        return Robolectric.buildActivity(DoorNotificationActivity.class, shadowOf(sensor.get()).getNextStartedActivity())
                .setup().get().findViewById(R.id.uisb_door_notification);
    }
}
