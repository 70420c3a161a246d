package com.briririo.smarthome.business.family.familylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/** Against the cloud stand-in, with the network MyApplication sets up, signed in as a new user. */
@RunWith(RobolectricTestRunner.class)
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
        ViseHttp.mPath = "";
    }

    @Test
    public void createdFamilyIsListedAsJoinedAndCurrent() throws Exception {
        CloudAccounts.signUp(cloud, "ann@example.com", "secret12", "Ann");
        LoginResult login = CloudAccounts.logIn("ann@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());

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

    private void runUntil(int count) throws InterruptedException {
        for (int i = 0; i < 500 && shown.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
