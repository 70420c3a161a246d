/*
 * Runs LoginPresenter's login against the test cloud with a recording view. It tries a wrong
 * password, then the right password with the wrong country, then the right password with the right
 * country. The view appends each call to a list, and each login waits until that list has grown,
 * so the order of entries shows the order of callbacks.
 */
package com.briririo.smarthome.business.login;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Against the cloud stand-in, with the network MyApplication sets up. */
@RunWith(RobolectricTestRunner.class)
public class LoginPresenterCloudTest extends CloudStandInTestBase {

    /**
     * Calls to the view in order; its size is what each wait polls.
     */
    private final List<String> shown = new ArrayList<>();

    @Test
    public void onlyTheRightPasswordAndCountryOpenTheDeviceList() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CloudAccounts.signUp(cloud, "bob@example.com", "secret12", "Bob");
        LoginPresenter presenter = new LoginPresenter(activity);
        presenter.onViewAttached(new LoginContract.View2() {
            public void showLoading() { }
            public void hideLoading() { shown.add("hide"); }
            public void fillAccount(String userName) { }
            public void promptCountryChoice(String account, String countryCode) { shown.add("country " + countryCode); }
        });

        presenter.login("bob@example.com", "wrong1234", "US");
        runMainUntil(() -> shown.size() >= 1);
        // Read right after the first failure, before later logins can open other dialogs; the text
        // is asserted at the end.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvText);
        presenter.login("bob@example.com", "secret12", "DE");
        // The wrong country adds two entries, a hide and then a country prompt, hence waiting for
        // three in total.
        runMainUntil(() -> shown.size() >= 3);
        presenter.login("bob@example.com", "secret12", "US");
        runMainUntil(() -> shown.size() >= 4);

        assertEquals("wrong password", message.getText().toString());
        // Only the last login, with US, opens the device list and saves the user profile with its
        // nickname.
        assertEquals("[hide, hide, country DE, hide]", shown.toString());
        assertEquals(LiveViewListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bob", ((UserInfoResult) new SpCache(activity, "sp_userinfo").get("sp_value_userinfo")).getNickName());
    }
}
