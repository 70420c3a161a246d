package com.briririo.smarthome.business.accessory.doorsensor;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Renaming a door sensor bound under the user's camera on the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoorNickNameActivityTest extends CloudStandInTestBase {

    @Test
    public void blankNameIsRefusedAndANewNameIsSavedOnTheCloud() throws Exception {
        // The token from this login goes into every later cloud call, so the camera and sensor
        // belong to this account.
        LoginResult login = CloudAccounts.signedIn(cloud, "nick@example.com", "secret12", "Nick");
        CloudAccounts.bindCamera(login.getToken(), "CAMN1234567890ABCDEF", null, "admin");
        // The sensor is bound with the camera's id as its gateway, so the camera is bound first.
        // The returned model is what the screen edits, and its pid is queried at the end.
        BaseResult<DeviceModel> door = CloudAccounts.bindAccessory(login.getToken(), "0102030405060708", "010401", "DOOR-WD-CAMN",
                "CAMN1234567890ABCDEF");

        Activity screen = Robolectric.buildActivity(DoorNickNameActivity.class,
                new Intent().putExtra("device_model", door.getData())).setup().get();
        TextView input = screen.findViewById(R.id.et_nick_input);
        // The field starts out holding the name the sensor was bound with.
        assertEquals("DOOR-WD-CAMN", input.getText().toString());
        // Only spaces are entered, so the save has to treat whitespace as an empty name.
        input.setText("   ");
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        // The refusal appears as a dialog, and ShadowDialog.getLatestDialog returns the most
        // recent one, whose text view is read here.
        assertEquals(screen.getString(R.string.deviceSettingDeviceNameEmptyTips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
        input.setText(" Back door ");
        // Lets two seconds of main-looper time pass before the second save click, running any
        // tasks posted in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.tv_toolbar_right_content).performClick();
        // The save completes asynchronously, so the main looper runs until the screen finishes
        // instead of checking at once.
        runMainUntil(screen::isFinishing);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Reads the record back from the cloud with the same token, so the check is on what was
        // stored, not on screen state.
        BaseResult<DeviceModel> saved = CloudAccounts.await(ViseHttp.GET("/api/userdevice/detail/" + door.getData().getPid())
                .addParam("token", login.getToken()).request(new TypeToken<BaseResult<DeviceModel>>() { }.getType()));
        // " Back door " was entered and "Back door" must come back, so the surrounding spaces are
        // trimmed before the name is saved.
        assertEquals("Back door", saved.getData().getDeviceName());
    }
}
