/*
 * Walks the country picker from login to result. Clicking the country field starts
 * SelectRegionActivity for a result, and the list loads from the cloud. A search then narrows the
 * list, and clicking the first row sets the result that is handed back to the login screen.
 */
package com.briririo.smarthome.business.login;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudStandInTestBase;

/** The login's country field, after a country is picked from the cloud's list. */
@RunWith(RobolectricTestRunner.class)
public class SelectRegionCloudTest extends CloudStandInTestBase {

    @After
    public void forgetCountry() {
        // Runs after each test so the picked country is cleared from the shared memory cache.
        MemoryCache.getInstance().put("mcache_country", null); // static: later logins would go as France
    }

    @Test
    public void pickedCountryShowsItsDialCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.et_country).performClick();
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        SelectRegionActivity region = Robolectric.buildActivity(SelectRegionActivity.class, pick).setup().get();
        ListView countries = region.findViewById(R.id.lv_class_word);
        runMainUntil(() -> countries.getAdapter().getCount() > 0);
        ((EditText) region.findViewById(R.id.et_search)).setText("France");
        // Idling lets the search filter apply before the first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is expected to be France after the search; the row view is built from the adapter
        // and clicked directly.
        countries.getAdapter().getView(0, null, countries).performClick();
        // Robolectric does not return activity results by itself, so the region screen's result
        // code and intent are passed to the login screen here.
        shadowOf(login).receiveResult(pick, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());

        assertEquals("FR +33", ((TextView) login.findViewById(R.id.et_country)).getText().toString());
    }
}
