package com.briririo.smarthome.business.adddevice.addsmartbutton;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** A newly bound smart button shows its preset scenes, and each click item opens its own scene. */
@RunWith(RobolectricTestRunner.class)
public class PreinstallActionActivityTest extends CloudStandInTestBase {

    @Test
    public void clickAndDoubleClickOpenTheirPresetScenes() throws Exception {
        LoginResult login = CloudAccounts.signedIn(cloud, "bea@example.com", "secret12", "Bea");
        CloudAccounts.bindCamera(login.getToken(), "CAMB1234567890ABCDEF", null, "admin");
        // The button is bound with the camera's id as its gateway, so the camera is bound first.
        BaseResult<DeviceModel> button = CloudAccounts.bindAccessory(login.getToken(), "0807060504030201", "010407", "SMARTBUTTON-CAMB",
                "CAMB1234567890ABCDEF");

        Activity screen = Robolectric.buildActivity(PreinstallActionActivity.class,
                new Intent().putExtra("intent_devicemode", button.getData())).setup().get();
        CustomListItem click = screen.findViewById(R.id.ci_single_click);
        CustomListItem doubleClick = screen.findViewById(R.id.ci_double_click);
        // The scene names are filled in asynchronously, so the test waits until the single-click
        // item shows text before clicking.
        runMainUntil(() -> !click.getRightText().isEmpty());
        click.performClick();
        // The intent is taken rather than peeked, so the next call returns only the intent from
        // the second click.
        Intent clickScene = shadowOf(screen).getNextStartedActivity();
        // Lets two seconds pass on the main looper between the two clicks, running anything posted
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        doubleClick.performClick();
        Intent doubleClickScene = shadowOf(screen).getNextStartedActivity();

        // Both item labels are checked in one string, joined with "|".
        assertEquals("SMARTBUTTON-CAMB click|SMARTBUTTON-CAMB double click", click.getRightText() + "|" + doubleClick.getRightText());
        assertEquals(SceneInfomationActivity.class.getName(), clickScene.getComponent().getClassName());
        // The single-click scene name and marker must differ from the double-click ones below,
        // which shows each item opens its own scene.
        assertEquals("SMARTBUTTON-CAMB click intent_smart_button_click", ((Scene) clickScene.getSerializableExtra("scene_detail"))
                .getSceneName() + " " + clickScene.getStringExtra("intent_smart_button"));
        assertEquals("SMARTBUTTON-CAMB double click intent_smart_button_double_click", ((Scene) doubleClickScene
                .getSerializableExtra("scene_detail")).getSceneName() + " " + doubleClickScene.getStringExtra("intent_smart_button"));
    }
}
