/*
 * Exercises account changes for a user signed in by signIn, which writes the session into the same
 * caches and API path that LoginPresenter keeps. One test changes the nickname and password and
 * checks the screen, the stored profile and the cloud. One logs out and checks the cleared
 * session. One destroys the screen mid-logout and collects RxJava errors that would otherwise go
 * unhandled.
 */
package com.briririo.smarthome.business.userinfo;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** The account jobs of a signed-in user against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoCloudTest extends CloudStandInTestBase {

    @Test
    public void newNicknameAndPasswordHoldOnTheNextRead() throws Exception {
        signIn("eve@example.com", "secret12", "Eve");
        // The account screen stays open while the edit screens run, so its nickname row shows
        // whether it picked up the change.
        Activity account = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        // The nickname screen is opened with the current nickname, as the account screen would
        // pass it.
        Intent edit = new Intent(account, NickNameActivity.class).putExtra("nickname", "Eve");
        Activity nickname = Robolectric.buildActivity(NickNameActivity.class, edit).setup().get();
        ((EditText) nickname.findViewById(R.id.et_nick_input)).setText("Evie ");
        nickname.findViewById(R.id.tv_toolbar_right_content).performClick();
        // Each edit screen finishes once its change is accepted, which is what the waits poll.
        runMainUntil(nickname::isFinishing);

        Activity password = Robolectric.buildActivity(ChangePwActivity.class).setup().get();
        ((EditText) password.findViewById(R.id.et_oldpasswd)).setText("secret12");
        ((EditText) password.findViewById(R.id.et_passwd)).setText("newpass34");
        ((EditText) password.findViewById(R.id.et_repasswd)).setText("newpass34");
        password.findViewById(R.id.tv_toolbar_right_content).performClick();
        runMainUntil(password::isFinishing);

        // The trailing space typed into the field is gone on the screen, in the stored profile and
        // in the cloud.
        assertEquals("Evie", ((CustomListItem) account.findViewById(R.id.cli_nickname)).getRightText());
        UserInfoResult stored = (UserInfoResult) new SpCache(account, "sp_userinfo").get("sp_value_userinfo");
        // The stored profile holds the password only in the form PasswordEncryptor gives.
        assertEquals("Evie " + PasswordEncryptor.encrypt("newpass34"), stored.getNickName() + " " + stored.getPassword());
        assertNull(CloudAccounts.logIn("eve@example.com", "secret12"));
        assertEquals("Evie", CloudAccounts.logIn("eve@example.com", "newpass34").getNickName());
    }

    @Test
    public void logoutEndsTheSessionForTheNextLaunch() throws Exception {
        signIn("finn@example.com", "secret12", "Finn");
        Activity account = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        account.findViewById(R.id.btn_logout).performClick();
        Intent next = CloudAccounts.nextStartedActivity(account);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The token is emptied rather than removed, since the default none is not returned.
        assertEquals("", new SpCache(account).get("sp_vlaue_token", "none"));
        // The stored user profile entry is removed.
        assertNull(new SpCache(account, "sp_userinfo").get("sp_value_userinfo"));
    }

    @Test
    public void leavingTheScreenWhileLoggingOutKeepsTheAppRunning() throws Exception {
        signIn("gail@example.com", "secret12", "Gail");
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class).setup();

        List<Throwable> thrown = new ArrayList<>();
        // Unhandled RxJava errors go to this list instead of the default handler.
        RxJavaPlugins.setErrorHandler(thrown::add); // what would end the app on a phone
        screen.get().findViewById(R.id.btn_logout).performClick();
        // The screen is destroyed before the logout reply arrives.
        screen.pause().stop().destroy();
        try {
            for (int i = 0; i < 50; i++) { // the answer arrives on the main looper after the screen is gone
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Reset in finally so the handler does not stay in place for other tests.
            RxJavaPlugins.reset();
        }

        // An empty list means the late reply raised no unhandled error.
        assertEquals(new ArrayList<>(), thrown);
    }

    /** A new account, signed in with the session LoginPresenter keeps. */
    private static void signIn(String account, String password, String nickname) throws Exception {
        CloudAccounts.signUp(cloud, account, password, nickname);
        LoginResult login = CloudAccounts.logIn(account, password);
        assertNotNull(login);
        // The API path is derived from the server the login returned.
        ViseHttp.mPath = VersionUtil.toApiPath(login.getSvr());
        UserInfoResult user = new UserInfoResult();
        user.setEmail(account);
        user.setNickName(login.getNickName());
        // The token goes into both the persistent SpCache and the memory cache, and so does the
        // profile, which holds only the email and nickname.
        new SpCache(RuntimeEnvironment.getApplication()).put("sp_vlaue_token", login.getToken());
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo").put("sp_value_userinfo", user);
        MemoryCache.getInstance().put("mcache_token", login.getToken());
        MemoryCache.getInstance().put("mcache_userinfo", user);
    }
}
