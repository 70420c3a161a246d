package com.briririo.smarthome.business.family.familylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.framework.network.CertificateSslHelper;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cloudstub.CloudStandIn;
import cloudstub.CloudState;
import io.reactivex.Observable;

/** Against the cloud stand-in, signed in as a new user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FamilyListPresenterImplCloudTest {

    private static CloudState cloud;
    private final List<String> shown = new ArrayList<>();

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    @Test
    public void createdFamilyIsListedAsJoinedAndCurrent() throws Exception {
        signUpAndLogIn("ann@example.com");
        FamilyListPresenterImpl presenter = new FamilyListPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.attachView(new FamilyListContract.FamilyListView() {
            public void showLoading() { }
            public void hideLoading() { }
            public void renderFamilies(List<FamilyBean> families) {
                for (FamilyBean f : families) {
                    shown.add("render " + f.getFamilyId() + " " + f.getFamilyName() + " " + f.getState() + " " + f.getCurrentFlag());
                }
            }
            public void openEditAfterCreate(String msg, String familyName, String familyId) { shown.add(familyId); }
            public void showMessage(String msg) { shown.add("message " + msg); }
            public void updateItemState(int position, int state) { }
            public void setDefaultFamily(FamilyBean family) { }
        });

        presenter.createFamily("Home");
        runUntil(1);
        presenter.loadFamilies();
        runUntil(2);

        assertEquals("[" + shown.get(0) + ", render " + shown.get(0) + " Home 1 1]", shown.toString());
    }

    /** Network set up as MyApplication.initNetwork does for the host localhost, then a new account. */
    private static void signUpAndLogIn(String account) throws Exception {
        ViseHttp.init(RuntimeEnvironment.getApplication());
        ViseHttp.mPath = "";
        ViseHttp.CONFIG().baseUrl("https://localhost/")
                .hostnameVerifier((hostname, session) -> "localhost".equals(hostname))
                .SSLSocketFactory(CertificateSslHelper.createSocketFactory(
                        Collections.<InputStream>singletonList(new FileInputStream("src/main/assets/certs/localhost.crt"))));
        String password = PasswordEncryptor.encrypt("secret12");
        await(ViseHttp.POST("briririo-smart-global/api/global/user/applyRegister").addForm("account", account)
                .addForm("password", password).addForm("nickname", "Ann").addForm("identity", "US").request(BaseResult.class));
        await(ViseHttp.POST("briririo-smart-global/api/global/user/checkRegister").addForm("account", account)
                .addForm("password", password).addForm("nickname", "Ann").addForm("identity", "US")
                .addForm("authcode", cloud.lastAuthCode(account)).request(BaseResult.class));
        BaseResult<LoginResult> login = await(ViseHttp.POST("vendor-service-global/api/global/user/login")
                .addForm("account", account).addForm("password", password).addForm("identity", "US")
                .request(new TypeToken<BaseResult<LoginResult>>() { }.getType()));
        MemoryCache.getInstance().put("mcache_token", login.getData().getToken());
        ViseHttp.mPath = VersionUtil.toApiPath(login.getData().getSvr());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T await(Observable answer) throws InterruptedException {
        List<Object> got = new ArrayList<>();
        answer.subscribe(got::add, got::add);
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (got.get(0) instanceof Throwable) {
            throw new AssertionError((Throwable) got.get(0));
        }
        return (T) got.get(0);
    }

    private void runUntil(int count) throws InterruptedException {
        for (int i = 0; i < 500 && shown.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
