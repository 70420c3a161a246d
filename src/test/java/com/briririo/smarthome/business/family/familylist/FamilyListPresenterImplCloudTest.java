/*
 * Signs up a fresh account on the test cloud, then drives FamilyListPresenterImpl through a
 * hand-written view. The view records the new family id from openEditAfterCreate and one line per
 * rendered family. The test waits for the first record before calling loadFamilies, so the list it
 * renders already holds the created family. The final assertion ties the rendered id to the
 * created one.
 */
package com.briririo.smarthome.business.family.familylist;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;

import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.framework.network.response.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Against the cloud stand-in, with the network MyApplication sets up, signed in as a new user. */
@RunWith(RobolectricTestRunner.class)
public class FamilyListPresenterImplCloudTest extends CloudStandInTestBase {

    /**
     * Only the create callback, renders and messages add entries; the other callbacks do nothing.
     */
    private final List<String> shown = new ArrayList<>();

    @Test
    public void createdFamilyIsListedAsJoinedAndCurrent() throws Exception {
        LoginResult login = CloudAccounts.signedIn(cloud, "ann@example.com", "secret12", "Ann");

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
        // Waits for any first entry; if a message came instead of the id, the final check would
        // fail.
        runMainUntil(() -> shown.size() >= 1);
        presenter.loadFamilies();
        runMainUntil(() -> shown.size() >= 2);

        // shown.get(0) is the created family's id, so this checks the list holds exactly that
        // family, named Home, with state 1 and current flag 1.
        assertEquals("[" + shown.get(0) + ", render " + shown.get(0) + " Home 1 1]", shown.toString());
    }
}
