/*
 * Runs FamilyListPresenterImpl against a MockWebServer, records the view's callbacks as strings,
 * and checks the requests sent. Before each test, ViseHttp is pointed at the server's base URL
 * with its path prefix cleared, and a token is put in MemoryCache. One test shows that a response
 * with a non-zero code still renders its data after showing the message. The other shows that
 * detaching before the answer arrives leaves only the loading call.
 */
package com.briririo.smarthome.business.family.familylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FamilyListPresenterImplTest {

    private final MockWebServer server = new MockWebServer();
    private final List<String> shown = new ArrayList<>();
    private FamilyListPresenterImpl presenter;

    @Before
    public void setUp() throws IOException {
        server.start();
        ViseHttp.init(RuntimeEnvironment.getApplication());
        ViseHttp.CONFIG().baseUrl(server.url("/").toString());
        // Clears the static path prefix so request paths begin at /api, as the asserted path
        // shows.
        ViseHttp.mPath = "";
        MemoryCache.getInstance().put("mcache_token", "tk");
        presenter = new FamilyListPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.attachView(new FamilyListContract.FamilyListView() {
            public void showLoading() { shown.add("loading"); }
            public void hideLoading() { shown.add("hide"); }
            public void renderFamilies(List<FamilyBean> families) { shown.add("render " + families.get(0).getFamilyId()); }
            public void openEditAfterCreate(String msg, String familyName, String familyId) { shown.add("edit"); }
            public void showMessage(String msg) { shown.add("message " + msg); }
            public void updateItemState(int position, int state) { shown.add("state"); }
            public void setDefaultFamily(FamilyBean family) { shown.add("default"); }
        });
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Runs the main looper until the view shows `last` or 5 s pass. */
    private void runUntilShown(String last) throws InterruptedException {
        // Each round sleeps 20 ms so the HTTP thread can deliver, then runs the main looper; 250
        // rounds cap the wait at 5 s.
        for (int i = 0; i < 250 && !shown.contains(last); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rejectedListShowsTheMessageAndStillRendersTheFamilies() throws Exception {
        // A non-zero code with data attached: the message is shown and the list is still rendered.
        server.enqueue(new MockResponse().setBody(
                "{\"code\":\"9\",\"msg\":\"busy\",\"data\":[{\"familyId\":\"f1\",\"familyName\":\"Home\"}]}"));

        presenter.loadFamilies();
        runUntilShown("render f1");

        // hide comes first, then the message, then the render.
        assertEquals("[loading, hide, message busy, render f1]", shown.toString());
        assertEquals("/api/family/getList?token=tk", server.takeRequest().getPath());
    }

    @Test
    public void detachedPresenterGetsNoAnswerFromItsPendingRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"data\":[]}"));

        presenter.loadFamilies();
        // Detaching right after the call, before the response can be delivered, means any later
        // callback would reach a view that is gone.
        presenter.detachView();
        // Half a second of polling with no stop condition, since nothing is expected to arrive.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Only the synchronous showLoading ran; hideLoading and the render never reached the view.
        assertEquals("[loading]", shown.toString());
    }
}
