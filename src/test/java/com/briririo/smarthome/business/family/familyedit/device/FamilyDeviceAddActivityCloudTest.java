/*
 * Creates a family and registers a camera for a signed-in account through direct ViseHttp calls to
 * the test cloud, then opens FamilyDeviceAddActivity on that family. It drives the screen's UI:
 * wait for the single addable device group, check its name, select it, and press the toolbar save.
 * The result is then confirmed outside the UI by asking for the family's device list with the same
 * token. CloudAccounts.await blocks on each request, so the family and the device exist before the
 * activity loads.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Adding the user's camera to a family from FamilyDeviceAddActivity, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDeviceAddActivityCloudTest extends CloudStandInTestBase {

    @Test
    public void selectedCameraIsSavedIntoTheFamily() throws Exception {
        // The returned login's token is passed to every request below.
        LoginResult login = CloudAccounts.signedIn(cloud, "fam@example.com", "secret12", "Fam");
        BaseResult<FamilyBean> family = CloudAccounts.await(ViseHttp.POST("/api/family/create").addParam("token", login.getToken())
                .addParam("familyName", "Home").request(new TypeToken<BaseResult<FamilyBean>>() { }.getType()));
        // This registered camera is the one device the activity is expected to offer for the
        // family.
        CloudAccounts.await(ViseHttp.POST("/api/userdevice/add").addParam("token", login.getToken())
                .addParam("deviceId", "CAMUID0000000004").addParam("deviceName", "Hall").addParam("devicePassword", "pw")
                .addParam("modelCode", "010330").request(BaseResult.class));
        String familyId = family.getData().getFamilyId();

        FamilyDeviceAddActivity screen = Robolectric.buildActivity(FamilyDeviceAddActivity.class,
                new Intent().putExtra("family_id", familyId)).setup().get();
        ExpandableListView list = screen.findViewById(R.id.expand_list);
        // The list fills asynchronously from the network, so the main looper runs until exactly
        // one group is present.
        runMainUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        // The group row is built straight from the adapter rather than the laid-out list, so its
        // views can be read and clicked without layout or scrolling.
        android.view.View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals("Hall", ((TextView) group.findViewById(R.id.tv_gateway_name)).getText().toString());
        // Clicking the row container selects the device; the toolbar's right text then acts as the
        // save button.
        group.findViewById(R.id.ll_device_container).performClick();
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        // The screen finishing is the sign that the add request came back as a success.
        assertEquals(true, runMainUntil(screen::isFinishing));

        BaseResult<List<DeviceModel>> inFamily = CloudAccounts.await(ViseHttp.GET("/api/family/getFamilyDeviceList")
                .addParam("token", login.getToken()).addParam("familyId", familyId)
                .request(new TypeToken<BaseResult<List<DeviceModel>>>() { }.getType()));
        // Only the first entry is checked, since the family had no devices before.
        assertEquals("CAMUID0000000004", inFamily.getData().get(0).getDeviceId());
    }
}
