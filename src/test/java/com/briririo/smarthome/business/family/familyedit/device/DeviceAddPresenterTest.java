/*
 * Drives DeviceAddPresenter against a MockWebServer that answers three queued responses in order:
 * a device list, a refusal carrying a message, then a success. A recording View2 appends one
 * string per callback to shown, so the test checks the order of view calls. Through takeRequest it
 * also checks the paths and parameters the presenter sent. Requests go through ViseHttp, pointed
 * at the server's base URL with a token placed in MemoryCache, so that setup has to finish before
 * the first presenter call.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briririo.cameramodule.model.DeviceModel;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceAddPresenterTest {

    /**
     * One server per test instance, shut down in tearDown; it hands out queued responses first in,
     * first out.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * View callbacks in the order they happened, one string each.
     */
    private final List<String> shown = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the view shows `last` or 5 s pass. */
    private void runUntilShown(String last) throws InterruptedException {
        // 250 rounds of a 20 ms sleep give the 5 s cap. The sleep lets the HTTP thread deliver
        // before idle() runs the posted callbacks, and the loop stops early once last appears. At
        // the cap it returns quietly and the final assertEquals shows what is missing.
        for (int i = 0; i < 250 && !shown.contains(last); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsAddableDevicesThenShowsARefusalAndClosesOnSuccess() throws Exception {
        server.start();
        ViseHttp.init(RuntimeEnvironment.getApplication());
        ViseHttp.CONFIG().baseUrl(server.url("/").toString());
        // The presenter puts this token into the token query parameter, seen as token=tk in the
        // asserted paths.
        MemoryCache.getInstance().put("mcache_token", "tk");
        DeviceAddPresenter presenter = new DeviceAddPresenter();
        presenter.setView(new FamilyDeviceContract.View2() {
            public void showProgress() { shown.add("progress"); }
            public void hideProgress() { shown.add("hide"); }
            public void showMessage(String message) { shown.add("message " + message); }
            public void finishPage() { shown.add("finish"); }
            public void showDeviceList(List<DeviceModel> devices) { shown.add("list " + devices.get(0).getDeviceId()); }
        });
        // The queue order follows the calls below: the load gets d1, the first add gets code 7
        // with its msg, and the second add gets code 0.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"data\":[{\"deviceId\":\"d1\"}]}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"7\",\"msg\":\"not yours\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));

        presenter.loadAddableDevices("f1");
        runUntilShown("list d1");
        // A comma-joined id list, which the assertion below shows sent URL-encoded as p1%2Cp2.
        presenter.addDevices("f1", "p1,p2");
        runUntilShown("message not yours");
        presenter.addDevices("f1", "p1");
        runUntilShown("finish");

        // Each request is wrapped in progress then hide, and its result callback comes after hide.
        assertEquals("[progress, hide, list d1, progress, hide, message not yours, progress, hide, finish]",
                shown.toString());
        // takeRequest returns requests in arrival order, so this is the load and the next one is
        // the first add; the third request is not checked.
        assertEquals("/api/family/getDeviceListForAdd?token=tk&familyId=f1", server.takeRequest().getPath());
        RecordedRequest add = server.takeRequest();
        assertEquals("POST /api/family/addDevices?token=tk&familyId=f1&deviceIds=p1%2Cp2",
                add.getMethod() + " " + add.getPath());
    }
}
