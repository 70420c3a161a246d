/*
 * Signs a user in with a bound camera and waits for the workbench to load it into DeviceManager.
 * It then renames the camera through ModifyDevNameActivity and checks that a new live list shows
 * the name. Last, it removes the camera through DevSettingPresenter and checks that both the
 * registry and the list no longer hold it. DeviceManager is static, so each step reads what the
 * step before it left there. runMainUntil drives the main looper until a condition holds, because
 * every cloud call answers asynchronously.
 */
package com.briririo.smarthome.business.devicesetting;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.devicesetting.devname.ModifyDevNameActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/**
 * Renaming a bound camera (ModifyDevNameActivity) and unbinding it (DevSettingPresenter), each
 * seen in the live list.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameAndRemoveDeviceCloudTest extends CloudStandInTestBase {

    @Test
    public void renamedCameraIsListedUnderItsNewNameAndGoneOnceRemoved() throws Exception {
        // The token from this login is the one bindCamera takes. The camera is bound before any
        // screen opens, so the workbench's first load already finds it.
        LoginResult login = CloudAccounts.signedInWithUserInfo(cloud, "ren@example.com", "secret12", "Ren");
        CloudAccounts.bindCamera(login.getToken(), "CAMUID0000000002", "Camera", "pw");

        Robolectric.buildActivity(WorkBenchActivity.class).setup();
        // findDevice stays null until the workbench's device fetch has run on the main looper.
        // Calling getDevice() before this wait would throw a NullPointerException.
        runMainUntil(() -> DeviceManager.findDevice("CAMUID0000000002") != null);
        DeviceModel camera = DeviceManager.findDevice("CAMUID0000000002").getDevice();

        ModifyDevNameActivity rename = Robolectric.buildActivity(ModifyDevNameActivity.class,
                new Intent().putExtra("device_model", camera)).setup().get();
        ((EditText) rename.findViewById(R.id.et_devname_input)).setText("Porch");
        rename.findViewById(R.id.tv_toolbar_right_content).performClick();
        // The rename screen finishes only after the new name is accepted, so isFinishing serves as
        // the success signal for the rename.
        assertEquals(true, runMainUntil(rename::isFinishing));
        LiveViewListActivity list = Robolectric.buildActivity(LiveViewListActivity.class).setup().get();
        ListView mine = list.findViewById(R.id.lv_mydeices);
        // The new list fetches its devices itself, so the row is built only after the count
        // reaches one.
        runMainUntil(() -> mine.getCount() == 1);
        // The row is built straight from the adapter, with no layout pass, just to read the name
        // it binds.
        assertEquals("Porch", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.tv_device_name)).getText());

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        DevSettingPresenter presenter = new DevSettingPresenter(settings);
        // The presenter needs a view before it runs. Every callback is left empty because the test
        // checks only the activity finishing and DeviceManager.
        presenter.setView(new DeviceSettingContract.DeviceSettingView() {
            public void showOffline(int code) { }
            public void onOffline() { }
            public void reconnect() { }
            public void showOnline() { }
            public void showSnapshot(String filePath) { }
            public void showFirmware(FirmwareUpdateResp resp) { }
            public void showVersion(String version) { }
            public void hideLoading() { }
            public void showNotification(Integer on) { }
        });
        // refreshDevice selects the camera by id, so that removeDevice, which takes no argument,
        // acts on this camera.
        presenter.refreshDevice("CAMUID0000000002");
        presenter.removeDevice();
        assertEquals(true, runMainUntil(settings::isFinishing));
        // Removal also drops the camera from the static DeviceManager, so findDevice returns null.
        assertEquals(null, DeviceManager.findDevice("CAMUID0000000002"));
        // The intent the settings activity started while finishing is replayed as a fresh live
        // list. With no device left, that list hides its container ll_livelist.
        Intent back = shadowOf(settings).getNextStartedActivity();
        LiveViewListActivity after = Robolectric.buildActivity(LiveViewListActivity.class, back).setup().get();
        assertEquals(true, runMainUntil(() -> after.findViewById(R.id.ll_livelist).getVisibility() == View.GONE));
    }
}
