package com.briririo.smarthome.business.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/**
 * The start job: the app launched from its launcher screen, with the cloud stand-in on this
 * machine, opens the screen SplashActivity.enterApp chooses (the guide on a first start); each
 * screen opened prints its name and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends CloudStandInTestBase {

    @Test
    public void newUserSeesTheGuideThenLogin() throws Exception {
        Activity guide = launch();
        assertEquals(GuideActivity.class, guide.getClass());
        guide.findViewById(R.id.bt_in_app).performClick();
        assertEquals(LoginActivity.class, open(guide).getClass());

        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void savedSessionLandsOnTheLiveList() throws Exception {
        new SpCache(RuntimeEnvironment.getApplication(), "sp_first_load").put("sp_value_bool_first", false);
        // A token the cloud knows: with an unknown one the live list's load ends in a later return to login.
        LoginResult login = CloudAccounts.signedIn(cloud, "saved@example.com", "secret12", "Saved");
        UserInfoResult user = new UserInfoResult();
        user.setEmail("saved@example.com");
        new SpCache(RuntimeEnvironment.getApplication()).put("sp_vlaue_token", login.getToken());
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo").put("sp_value_userinfo", user);

        assertEquals(LiveViewListActivity.class, launch().getClass());
    }

    /**
     * Starts SplashActivity as the launcher does, with the permissions it asks for granted, and
     * follows it to the screen it opens.
     */
    static Activity launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /**
     * Opens the screen the given one starts and, once its first load has answered (no request
     * running and its texts unchanged for a second), prints its name and visible texts.
     */
    static Activity open(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        List<String> texts = new ArrayList<>();
        for (int quiet = 0, i = 0; quiet < 20 && i < 300; quiet++, i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = new ArrayList<>();
            collectTexts(screen.getWindow().getDecorView(), shown);
            if (!shown.equals(texts) || ViseHttp.client().dispatcher().runningCallsCount() > 0) {
                quiet = 0;
                texts = shown;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\nTexts: " + texts);
        return screen;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
