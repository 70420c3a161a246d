/*
 * Runs the live list screen under Robolectric against the test cloud and local camera connections.
 * One test signs in through the login screen, taps a bound camera and waits until the opened live
 * screen's camera has connected and had a request of type 45091 answered; the watch listener,
 * registered with DeviceManager, records those answered types. Other tests bind one camera that is
 * online and one that is offline, remove the offline one through its row, and then either reload
 * the list or rename the remaining camera. Another sends a share-cancelled push while the list is
 * empty.
 */
package com.briririo.smarthome.business.workbench.livelist;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.devicesetting.devname.ModifyDevNameActivity;
import com.briririo.smarthome.business.liveview.xliveview.XLiveViewActivity;
import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.business.push.MyFirebaseMessagingService;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.google.firebase.messaging.RemoteMessage;
import com.olympia.babyruf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;
import cloudstub.LocalCameras;

/**
 * The live list loaded from the cloud stand-in: a tapped camera's live screen connects and asks for the stream;
 * an offline camera is listed and removed through its row.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewListCloudTest extends CloudStandInTestBase {

    /**
     * Written from the audio controller's listener while the test's wait reads it; a copy-on-write
     * list keeps those reads consistent.
     */
    private final List<Integer> answered = new CopyOnWriteArrayList<>();
    /** Once a camera connects, notes the IO-control requests its command channel gets answered (the
     * camera stand-in answers each with its own type), then hands the replies on. */
    private final CameraEventListener watch = new CameraEventListener() {
        @Override
        public void onConnectionStatusChanged(DeviceConnection camera, int state) {
            // The listener is installed only on state 1, once for each such change.
            if (state == 1) {
                camera.getAudioController().setListener((error, uid, avIndex, type, data, done) -> {
                    // Replies with a negative error are passed on but not recorded.
                    if (error >= 0) {
                        answered.add(type);
                    }
                    // Forwarding keeps the camera's own handling of every reply.
                    camera.onConnectionEvent(error, uid, avIndex, type, data, done);
                });
            }
        }
    };
    private ActivityController<?> list;
    private ActivityController<?> live;

    @After
    public void tearDown() {
        // Only the stream test sets live, so it may be null; every test sets list, so it is
        // destroyed unconditionally.
        if (live != null) {
            live.pause().stop().destroy();
        }
        list.pause().stop().destroy();
        DeviceManager.removeListener(watch);
        LocalCameras.disconnectAll();
        // Left set, the offline property would make the next test's cameras unreachable.
        System.clearProperty("standin.offlineCameras");
    }

    @Test
    public void tappedCameraConnectsAndAsksForTheLiveStream() throws Exception {
        LoginResult owner = CloudAccounts.signedIn(cloud, "liv@example.com", "secret12", "Liv");
        CloudAccounts.bindCamera(owner.getToken(), "CAMUID0000000015", "Porch", "admin");
        DeviceManager.addListener(watch);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("liv@example.com");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("secret12");
        login.findViewById(R.id.btn_login).performClick();

        list = Robolectric.buildActivity(LiveViewListActivity.class, CloudAccounts.nextStartedActivity(login)).setup();
        ListView mine = list.get().findViewById(R.id.lv_mydeices);
        // Waits for the row and for DeviceManager to hold a connection for this UID, which is
        // fetched below.
        runMainUntil(() -> mine.getCount() == 1 && DeviceManager.findDevice("CAMUID0000000015") != null);
        mine.performItemClick(null, 0, 0);
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(XLiveViewActivity.class.getName(), next.getComponent().getClassName());
        live = Robolectric.buildActivity(XLiveViewActivity.class, next).setup();
        DeviceConnection camera = DeviceManager.findDevice("CAMUID0000000015");
        // Runs the main looper and the local camera clock until the watch has seen type 45091
        // answered.
        LocalCameras.runMainAndClockUntil(() -> answered.contains(45091));
        assertEquals(1, camera.getConnectionState());
        assertEquals(true, answered.contains(45091));
    }

    @Test
    public void aCancelledShareTheEmptyListHearsOfLeavesItOpen() throws Exception {
        CloudAccounts.signedIn(cloud, "none@example.com", "secret12", "None");
        list = Robolectric.buildActivity(LiveViewListActivity.class).setup();
        // The device container shows once the account's empty list has loaded, so the push arrives
        // after that.
        runMainUntil(() -> list.get().findViewById(R.id.rl_device_container).getVisibility() == View.VISIBLE);
        Bundle push = new Bundle();
        push.putString("category", "ShareCanceled");
        push.putString("deviceId", "CAMUID0000000018");
        push.putString("body", "no longer shared");

        // The push names a device this account never had, and the list must stay open.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, list.get().isFinishing());
    }

    @Test
    public void offlineCameraIsListedAndRemovedThroughItsRow() throws Exception {
        listWithOfflineAtticRemoved("off@example.com", "CAMUID0000000016", "CAMUID0000000017");
        // Destroying and rebuilding the list makes it load from the cloud again, so one row shows
        // the removal reached the cloud and not only the adapter.
        list.pause().stop().destroy();
        list = Robolectric.buildActivity(LiveViewListActivity.class).setup();
        ListView reloaded = list.get().findViewById(R.id.lv_mydeices);
        assertEquals(true, runMainUntil(() -> reloaded.getCount() == 1));
        assertEquals("Porch", ((DeviceModel) reloaded.getItemAtPosition(0)).getDeviceName());
    }

    @Test
    public void cameraRenamedAfterAnotherWasRemovedStaysAlone() throws Exception {
        ListView mine = listWithOfflineAtticRemoved("ren@example.com", "CAMUID0000000018", "CAMUID0000000019");
        DeviceModel porch = (DeviceModel) mine.getItemAtPosition(0);

        Intent rename = new Intent().putExtra("device_model", porch);
        ModifyDevNameActivity screen = Robolectric.buildActivity(ModifyDevNameActivity.class, rename).setup().get();
        ((EditText) screen.findViewById(R.id.et_devname_input)).setText("Front door");
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        runMainUntil(screen::isFinishing);

        // Still one row, now under the new name, with the removed camera not back.
        assertEquals("1 Front door", mine.getCount() + " " + ((DeviceModel) mine.getItemAtPosition(0)).getDeviceName());
    }

    /** Signs a new user in with Porch and an offline Attic bound, opens the live list and removes Attic through its row. */
    private ListView listWithOfflineAtticRemoved(String account, String porch, String attic) throws Exception {
        LoginResult owner = CloudAccounts.signedInWithUserInfo(cloud, account, "secret12", "Off");
        CloudAccounts.bindCamera(owner.getToken(), porch, "Porch", "admin");
        CloudAccounts.bindCamera(owner.getToken(), attic, "Attic", "admin");
        // Cameras named in this property are unreachable, which is why Attic must show status 0.
        System.setProperty("standin.offlineCameras", attic);
        list = Robolectric.buildActivity(LiveViewListActivity.class).setup();
        ListView mine = list.get().findViewById(R.id.lv_mydeices);
        assertEquals(true, runMainUntil(() -> mine.getCount() == 2));
        // The two rows come in no fixed order, so the offline row is found by name.
        int offline = "Attic".equals(((DeviceModel) mine.getItemAtPosition(0)).getDeviceName()) ? 0 : 1;
        assertEquals(0, (int) ((DeviceModel) mine.getItemAtPosition(offline)).getStatus());

        // getView builds a fresh row for that position so its settings icon can be clicked;
        // btnLeft of the dialog that follows confirms the removal.
        mine.getAdapter().getView(offline, null, mine).findViewById(R.id.iv_livelist_right_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        assertEquals(true, runMainUntil(() -> mine.getCount() == 1));
        return mine;
    }
}
