/*
 * Checks TokenRefreshInterceptor against a MockWebServer that ViseHttp is pointed at. setUp stores
 * a user with an email and password in the shared-preferences cache, and get sends a plain request
 * through ViseHttp's OkHttp client so the interceptor sees every response. One test scripts an
 * expired-token answer, a successful login and the real answer, then checks the login form, the
 * retried URL and where the new token is kept. The other scripts a refused login and checks that
 * the expired answer comes back and the login screen is started.
 */
package com.briririo.smarthome.framework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.vise.netexpand.interceptor.HttpResponseInterceptor;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshInterceptorTest {

    /**
     * The first request in each test is answered with this body, whose code is the one that
     * HttpResponseInterceptor names as an expired token.
     */
    private static final String EXPIRED = "{\"code\":\"" + HttpResponseInterceptor.ACCESS_TOKEN_EXPIRED + "\"}";

    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws IOException {
        server.start();
        app = RuntimeEnvironment.getApplication();
        UserInfoResult user = new UserInfoResult();
        user.setEmail("ann@example.com");
        user.setPassword("encrypted");
        // The relogin form is expected to carry the email and password stored here under this
        // cache name and key.
        new SpCache(app, "sp_userinfo").put("sp_value_userinfo", user);
        ViseHttp.init(app);
        // The base URL makes the login call made during a refresh reach the mock server as well.
        ViseHttp.CONFIG().baseUrl(server.url("/").toString()).interceptor(new TokenRefreshInterceptor());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String get(String path) throws IOException {
        Request request = new Request.Builder().url(server.url(path)).build();
        // try-with-resources closes the response after its body is read.
        try (Response response = ViseHttp.getOkHttpBuilder().build().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void expiredTokenLogsInAgainWithTheStoredUserAndRetriesWithTheNewToken() throws Exception {
        server.enqueue(new MockResponse().setBody(EXPIRED));
        // This answers the login call with code 0 and a new token.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"data\":{\"token\":\"fresh\",\"expire\":\"7200\"}}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"data\":\"families\"}"));

        assertEquals("{\"code\":\"0\",\"data\":\"families\"}", get("/api/family/getList?token=old"));

        // The first recorded request is the original call with the old token, so it is skipped.
        server.takeRequest();
        RecordedRequest login = server.takeRequest();
        assertEquals("/vendor-service-global/api/global/user/login", login.getPath());
        String form = login.getBody().readUtf8();
        // The email is form-encoded, so @ is sent as %40; the password is sent exactly as stored.
        assertTrue(form, form.contains("account=ann%40example.com") && form.contains("password=encrypted"));
        // The retried request keeps token=old and adds token=fresh as a second value, so both
        // appear in this order.
        assertEquals("[old, fresh]", server.takeRequest().getRequestUrl().queryParameterValues("token").toString());
        // The new token is kept both in the memory cache and in the default shared-preferences
        // cache.
        assertEquals("fresh", MemoryCache.getInstance().get("mcache_token"));
        assertEquals("fresh", new SpCache(app).get("sp_vlaue_token", ""));
    }

    @Test
    public void failedReloginHandsBackTheExpiredAnswerAndOpensLogin() throws Exception {
        server.enqueue(new MockResponse().setBody(EXPIRED));
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"msg\":\"wrong password\"}"));

        // With the login refused, the caller gets the original expired body rather than the login
        // reply.
        assertEquals(EXPIRED, get("/api/family/getList?token=old"));

        // The login activity is started through the main looper, so the looper must be idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the original call and the failed login were made, so no retry followed.
        assertEquals(2, server.getRequestCount());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
