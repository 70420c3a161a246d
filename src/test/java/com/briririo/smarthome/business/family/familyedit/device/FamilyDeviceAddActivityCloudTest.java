package com.briririo.smarthome.business.family.familyedit.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/** Adding the user's camera to a family from FamilyDeviceAddActivity, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDeviceAddActivityCloudTest {

    private static CloudState cloud;

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    @Before
    @After
    public void resetPath() {
        ViseHttp.mPath = "";
    }

    @Test
    public void selectedCameraIsSavedIntoTheFamily() throws Exception {
        CloudAccounts.signUp(cloud, "fam@example.com", "secret12", "Fam");
        LoginResult login = CloudAccounts.logIn("fam@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        BaseResult<FamilyBean> family = CloudAccounts.await(ViseHttp.POST("/api/family/create").addParam("token", login.getToken())
                .addParam("familyName", "Home").request(new TypeToken<BaseResult<FamilyBean>>() { }.getType()));
        CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "CAMUID0000000004").addParam("deviceName", "Hall").addParam("devicePassword", "pw")
                .addParam("modelCode", "010330").request(BaseResult.class));
        String familyId = family.getData().getFamilyId();

        FamilyDeviceAddActivity screen = Robolectric.buildActivity(FamilyDeviceAddActivity.class,
                new Intent().putExtra("family_id", familyId)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.expand_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        android.view.View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals("Hall", ((TextView) group.findViewById(R.id.tv_gateway_name)).getText().toString());
        group.findViewById(R.id.ll_device_container).performClick();
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        assertEquals(true, waitFor(screen::isFinishing));

        BaseResult<List<DeviceModel>> inFamily = CloudAccounts.await(ViseHttp.GET("/api/family/getFamilyDeviceList")
                .addParam("token", login.getToken()).addParam("familyId", familyId)
                .request(new TypeToken<BaseResult<List<DeviceModel>>>() { }.getType()));
        assertEquals("CAMUID0000000004", inFamily.getData().get(0).getDeviceId());
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns whether it holds. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}
