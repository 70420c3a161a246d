/*
 * Points the app's HTTP client at a MockWebServer and checks how SetActionsPresenter splits the
 * action products it loads. A recording view logs each list call, and runUntil pumps the main
 * looper until a given number of calls have arrived. A reply with code 0 is split by product type.
 * A reply with code 3 must add no calls, even though its data holds a product.
 */
package com.briririo.smarthome.business.skill.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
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
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetActionsPresenterTest {

    /**
     * Started inside the test and shut down in tearDown; its queued replies are served in the
     * order they were enqueued.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> shown = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void prodsOfTypeZeroGoToTheDeviceListOthersToTheCustomListOnlyOnCodeZero() throws Exception {
        server.start();
        ViseHttp.init(RuntimeEnvironment.getApplication());
        // The base URL is the server root and mPath is cleared, so request paths reach the server
        // exactly as the presenter builds them, which the path assertion depends on.
        ViseHttp.CONFIG().baseUrl(server.url("/").toString());
        ViseHttp.mPath = "";
        // The presenter takes the token from the memory cache; it appears as token=tk in the
        // query.
        MemoryCache.getInstance().put("mcache_token", "tk");
        SetActionsPresenter presenter = new SetActionsPresenter(new SkillActionContract.ActionsView() {
            public void showLoading() { }
            public void hideLoading() { }
            public void showCustomProds(List<SkillProd> prods) { shown.add("custom " + ids(prods)); }
            public void showDeviceProds(List<SkillProd> prods) { shown.add("device " + ids(prods)); }
            public void showSkills(List<Skill> skills) { }
            public void showMessage(String message) { }
        });

        // Three products: cam and door have type 0, and timer has type 2.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"msg\":\"\",\"data\":["
                + "{\"prodId\":\"cam\",\"prodType\":0,\"devicePid\":\"d1\"},"
                + "{\"prodId\":\"timer\",\"prodType\":2},{\"prodId\":\"door\",\"prodType\":0}]}"));
        presenter.loadActionProds("f1", 0);
        runUntil(2);
        // Type 0 products go to the device list in reply order, and the custom list is shown
        // first, so the calls are custom [timer] then device [cam, door].
        assertEquals("[custom [timer], device [cam, door]]", shown.toString());
        assertEquals("/api/family/getActionProdList?token=tk&familyId=f1&sceneFrom=0",
                server.takeRequest().getPath());

        server.enqueue(new MockResponse().setBody("{\"code\":\"3\",\"msg\":\"no\",\"data\":[{\"prodId\":\"x\",\"prodType\":0}]}"));
        presenter.loadActionProds("f1", 0);
        // Waits for the request to reach the server, so the reply has been sent before runUntil
        // starts polling.
        server.takeRequest(5, TimeUnit.SECONDS);
        // Asks for a third call; runUntil gives up after about 2 s, and the size staying at 2
        // shows the code 3 reply produced no list call.
        runUntil(3);
        assertEquals(2, shown.size());
    }

    private static String ids(List<SkillProd> prods) {
        List<String> ids = new ArrayList<>();
        for (SkillProd prod : prods) {
            ids.add(prod.getProdId());
        }
        return ids.toString();
    }

    /** Runs the main looper until the view got `count` calls or 2 s pass. */
    private void runUntil(int count) throws InterruptedException {
        // 100 rounds of 20 ms is about 2 s; it returns quietly on timeout, so callers must assert
        // the count themselves.
        for (int i = 0; i < 100 && shown.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
