/*
 * Drives the work bench screen under Robolectric against the test cloud, each test first signing a
 * fresh account in and then tapping a left-menu row or a main block. Each test then checks either
 * what reached the cloud or which screen was started. The feedback and terminal tests work through
 * the left menu, whose row count changes with the terminals the account has. The alarm test binds
 * a camera and seeds its events before paging the message center, and the gallery test checks that
 * one tap starts exactly one activity.
 */
package com.briririo.smarthome.business.workbench;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.business.workbench.gallery.GalleryActivity;
import com.briririo.smarthome.business.workbench.messagecenter.MessageCenterActivity;
import com.briririo.smarthome.business.workbench.tvterminal.TerminalActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** The work bench's menu and blocks against the cloud stand-in, signed in as a new user. */
@RunWith(RobolectricTestRunner.class)
public class WorkBenchCloudTest extends CloudStandInTestBase {

    /**
     * Runs both before and after every test, so a device list left by any test can leak neither
     * into the next one nor out of this class.
     */
    @Before
    @After
    public void reset() {
        DeviceManager.localDevices.clear(); // static, filled by the device list the bench loads
    }

    @Test
    public void feedbackSentFromTheMenuReachesTheCloud() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "tess@example.com", "secret12", "Tess");
        WorkBenchActivity bench = Robolectric.buildActivity(WorkBenchActivity.class).setup().get();
        ListView menu = bench.findViewById(R.id.lv_left_menu);
        // The row is clicked by position with a null view; idling the main looper next lets the
        // feedback form appear before its fields are looked up.
        menu.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        EditText email = bench.findViewById(R.id.et_email);
        EditText content = bench.findViewById(R.id.et_content);
        // The contact field must come prefilled with the signed-in account's email.
        assertEquals("tess@example.com", email.getText().toString());
        // Surrounding spaces are added so the cloud record below can show that the text is trimmed
        // before sending.
        content.setText("  The night view is dark  ");

        bench.findViewById(R.id.tv_toolbar_right_content).performClick();
        // An emptied content field is taken as the sign that sending finished; runMainUntil keeps
        // running the main looper until it holds.
        runMainUntil(() -> content.getText().length() == 0);

        // One array entry, with account and contact both set to the email and the trimmed text,
        // means exactly one submission was stored.
        assertEquals("[{\"account\":\"tess@example.com\",\"contact\":\"tess@example.com\",\"feedback\":\"The night view is dark\"}]",
                cloud.feedback());
    }

    @Test
    public void signedInTerminalIsListedAndDeleted() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "tom@example.com", "secret12", "Tess");
        cloud.terminalSignedIn("tom@example.com", "Living room TV");
        ActivityController<WorkBenchActivity> controller = Robolectric.buildActivity(WorkBenchActivity.class).setup();
        ListView menu = controller.get().findViewById(R.id.lv_left_menu);
        // With one terminal signed in, the menu grows to seven rows once the terminal list
        // arrives, and only then is position 6 the terminal entry.
        runMainUntil(() -> menu.getAdapter().getCount() == 7);
        menu.performItemClick(null, 6, 6);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), next.getComponent().getClassName());

        RecyclerView list = Robolectric.buildActivity(TerminalActivity.class, next).setup().get().findViewById(R.id.tv_terminal_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Living room TV", ((TextView) list.getChildAt(0).findViewById(R.id.tv_tvname)).getText().toString());
        list.getChildAt(0).findViewById(R.id.tv_swipe_delete).performClick();
        runMainUntil(() -> list.getAdapter().getItemCount() == 0);
        // Pausing and resuming the bench makes it load the terminals again; with none left the
        // menu drops back to six rows.
        controller.pause().resume();
        runMainUntil(() -> menu.getAdapter().getCount() == 6);

        assertEquals(6, menu.getAdapter().getCount());
    }

    @Test
    public void todaysDeviceAlarmsAreListedTwentyAtATime() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "max@example.com", "secret12", "Tess");
        // Binds camera CAM1 through the app's own HTTP client, reusing the session token the
        // sign-in left in the memory cache under mcache_token.
        CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addForm("deviceId", "CAM1").addForm("deviceName", "Porch").addForm("devicePassword", "admin123").request(BaseResult.class));
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Events 0 to 24 fall one minute apart back from today's noon, so all 25 are today; event
        // 25 lies a full day earlier and must not be listed. Times are in seconds.
        for (int i = 0; i <= 25; i++) { // the last one a day earlier
            cloud.deviceEvent("CAM1", noon.getTimeInMillis() / 1000 - (i < 25 ? 60 * i : 24 * 3600), "10", "Motion");
        }

        WorkBenchActivity bench = Robolectric.buildActivity(WorkBenchActivity.class).setup().get();
        // The cloud service block needs the bench's device list, so the tap waits until it is
        // filled.
        runMainUntil(() -> !DeviceManager.localDevices.isEmpty());
        bench.findViewById(R.id.fl_mainblock_cloud_service).performClick();
        Intent next = shadowOf(bench).getNextStartedActivity();
        RecyclerView list = Robolectric.buildActivity(MessageCenterActivity.class, next).setup().get().findViewById(R.id.lv_message);
        runMainUntil(() -> list.getAdapter().getItemCount() > 0);
        int firstPage = list.getAdapter().getItemCount();
        // Scrolling to the last loaded row is what makes the list fetch its next page.
        list.scrollToPosition(firstPage - 1);
        runMainUntil(() -> list.getAdapter().getItemCount() > firstPage);

        // Expected: a first page of 20, then 25 in all after the second page, the day-old event
        // left out, with row 0 naming device Porch and event Motion.
        assertEquals("20 25 Porch Motion", firstPage + " " + list.getAdapter().getItemCount() + " "
                + ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_name)).getText() + " "
                + ((TextView) list.getChildAt(0).findViewById(R.id.tv_event_name)).getText());
    }

    @Test
    public void galleryBlockOpensOneGallery() throws Exception {
        CloudAccounts.signedInWithUserInfo(cloud, "gil@example.com", "secret12", "Gil");
        WorkBenchActivity bench = Robolectric.buildActivity(WorkBenchActivity.class).setup().get();
        // Both storage permissions are granted up front so the gallery block can go straight to
        // the gallery.
        shadowOf(bench.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        bench.findViewById(R.id.fl_mainblock_gallery).performClick();

        assertEquals(GalleryActivity.class.getName(), shadowOf(bench).getNextStartedActivity().getComponent().getClassName());
        // A second started activity here would mean the single tap opened the gallery twice.
        assertNull(shadowOf(bench).getNextStartedActivity());
    }
}
