package com.briririo.smarthome.business.family.familylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FamilyListPresenterImplTest {

    private final MockWebServer server = new MockWebServer();
    private List<FamilyBean> rendered;
    private String message;

    @Before
    public void setUp() throws Exception {
        server.start();
        ViseHttp.CONFIG().baseUrl(server.url("/").toString());
        MemoryCache.getInstance().put("mcache_token", "t1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void familiesAreShownAndAnErrorCodeAlsoShowsTheServerMessage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"msg\":\"ok\",\"data\":["
                + "{\"familyId\":\"f1\",\"familyName\":\"Home\",\"state\":1,\"currentFlag\":1}]}"));
        load();
        assertEquals("/api/family/getList?token=t1", server.takeRequest().getPath());
        assertEquals("Home", rendered.get(0).getFamilyName());
        assertEquals(FamilyBean.STATE_JOINED, rendered.get(0).getState());
        assertNull(message);

        server.enqueue(new MockResponse().setBody("{\"code\":\"7\",\"msg\":\"denied\",\"data\":[]}"));
        load();
        assertEquals("denied", message);
        assertEquals(0, rendered.size());
    }

    private void load() throws InterruptedException {
        rendered = null;
        FamilyListPresenterImpl presenter = new FamilyListPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.attachView(new FamilyListContract.FamilyListView() {
            public void showLoading() { }
            public void hideLoading() { }
            public void renderFamilies(List<FamilyBean> families) { rendered = families; }
            public void openEditAfterCreate(String msg, String familyName, String familyId) { }
            public void showMessage(String msg) { message = msg; }
            public void updateItemState(int position, int state) { }
            public void setDefaultFamily(FamilyBean family) { }
        });
        presenter.loadFamilies();
        for (int i = 0; i < 100 && rendered == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
