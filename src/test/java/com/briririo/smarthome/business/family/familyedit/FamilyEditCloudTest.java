/*
 * Exercises family editing in the UI against the local cloud that the base class provides, and
 * checks the results both on screen and through the cloud's own API. Each test signs in a new
 * account, creates families directly over HTTP with createFamily, and opens FamilyEditActivity
 * with that family's id and name. The first test renames a family, makes it the current family
 * from the family list, and then compares the list, the editor and the cloud's family list. The
 * second opens the default-picture gallery and reads the first pixel of each picture shown. A
 * screen started by a click is built from the intent the previous screen recorded.
 */
package com.briririo.smarthome.business.family.familyedit;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.business.family.SystemGalleryActivity;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.familylist.FamilyListActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Against the cloud stand-in, signed in as a new user with two families. */
@RunWith(RobolectricTestRunner.class)
public class FamilyEditCloudTest extends CloudStandInTestBase {

    @Test
    public void renamedFamilyListsItsCreatorAsAdminAndBecomesTheDefault() throws Exception {
        // createFamily reads the token from the memory cache, so it relies on this sign-in having
        // put it there.
        LoginResult login = CloudAccounts.signedIn(cloud, "cora@example.com", "secret12", "Cora");
        UserInfoResult user = new UserInfoResult();
        user.setUid(login.getUid());
        // Saves a user info that carries only the login's uid in the sp_userinfo preferences,
        // before any screen opens.
        new SpCache(RuntimeEnvironment.getApplication(), "sp_userinfo").put("sp_value_userinfo", user);
        // Home is created first and Cabin second; the final check expects Cabin, once renamed, to
        // be listed first with current flag 1, and Home to have flag 0.
        createFamily("Home");
        String cabin = createFamily("Cabin");

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), FamilyEditActivity.class)
                .putExtra("family_id", cabin).putExtra("family_nick", "Cabin");
        FamilyEditActivity editor = Robolectric.buildActivity(FamilyEditActivity.class, edit).setup().get();
        ListView members = editor.findViewById(R.id.lv_invite_member);
        // The member adapter is set asynchronously, so the test waits for it before asking for a
        // row.
        runMainUntil(() -> members.getAdapter() != null);
        // Row 0 is inflated now and kept; its nick and status texts are checked at the end against
        // the creator's name and the admin label.
        View admin = members.getAdapter().getView(0, null, members);
        editor.findViewById(R.id.tv_family_nick).performClick();
        ModifyFamilyNameActivity rename = Robolectric.buildActivity(ModifyFamilyNameActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        ((TextView) rename.findViewById(R.id.et_devname_input)).setText(" Cottage ");
        rename.findViewById(R.id.tv_toolbar_right_content).performClick();
        // The rename screen finishing is the signal that the save went through.
        runMainUntil(rename::isFinishing);

        FamilyListActivity list = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        RecyclerView others = list.findViewById(R.id.cv_family_list);
        // Waits for exactly one family in the adapter and one laid-out child, so that
        // getChildAt(0) below exists.
        runMainUntil(() -> others.getAdapter().getItemCount() == 1 && others.getChildCount() == 1);
        others.getChildAt(0).findViewById(R.id.iv_family_bg).performClick();
        // Clicking the family's picture opens a choice dialog; in this test its first item is what
        // makes that family the current one.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_first_select_item).performClick();
        TextView header = list.findViewById(R.id.tv_family_name);
        // The header showing Cottage means the switch of current family has taken effect.
        runMainUntil(() -> "Cottage".equals(header.getText().toString()));
        // A fresh list activity loads the header again, which shows the choice was stored and not
        // just held by the first screen.
        TextView reloaded = Robolectric.buildActivity(FamilyListActivity.class).setup().get().findViewById(R.id.tv_family_name);
        runMainUntil(() -> reloaded.getText().length() > 0);

        assertEquals("Cora " + editor.getString(R.string.editFamilyAdminLabel),
                text(admin, R.id.tv_family_member_nick) + " " + text(admin, R.id.tv_family_member_status));
        assertEquals("Cottage", ((TextView) editor.findViewById(R.id.tv_family_nick)).getText().toString());
        // Reads the families straight from the cloud with the login's token, independent of any
        // screen.
        BaseResult<List<FamilyBean>> families = CloudAccounts.await(ViseHttp.GET("/api/family/getList")
                .addParam("token", login.getToken()).request(new TypeToken<BaseResult<List<FamilyBean>>>() { }.getType()));
        assertEquals("Cottage", reloaded.getText().toString());
        // The four values are compared as one string, so a failure shows both names and both
        // current flags at once.
        assertEquals("Cottage 1, Home 0", families.getData().get(0).getFamilyName() + " " + families.getData().get(0).getCurrentFlag()
                + ", " + families.getData().get(1).getFamilyName() + " " + families.getData().get(1).getCurrentFlag());
    }

    @Test
    public void defaultPictureGalleryShowsTheCloudsPictures() throws Exception {
        Glide.tearDown(); // static: an earlier test may have built its client before the stand-in ran, trusting less
        CloudAccounts.signedIn(cloud, "gina@example.com", "secret12", "Gina");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), FamilyEditActivity.class)
                .putExtra("family_id", createFamily("Home")).putExtra("family_nick", "Home");
        FamilyEditActivity editor = Robolectric.buildActivity(FamilyEditActivity.class, edit).setup().get();
        editor.findViewById(R.id.iv_family_bg_select).performClick();
        // The second item of the picture dialog opens the default-picture gallery, started as
        // SystemGalleryActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_second_select_item).performClick();
        RecyclerView gallery = Robolectric.buildActivity(SystemGalleryActivity.class, shadowOf(editor).getNextStartedActivity())
                .setup().get().findViewById(R.id.rv_scene_mode);
        List<String> shown = new ArrayList<>();
        // Each pass rebuilds the list from the children laid out right now, so a picture still
        // loading is skipped and picked up on a later pass; the wait ends at two pictures.
        runMainUntil(() -> {
            shown.clear();
            for (int i = 0; i < gallery.getChildCount(); i++) {
                Drawable picture = ((ImageView) gallery.getChildAt(i).findViewById(R.id.iv_scenemode_bg)).getDrawable();
                if (picture instanceof BitmapDrawable) {
                    // The pixel at (0,0) is written as six lowercase hex digits with the alpha
                    // byte masked off, so only each picture's colour is compared.
                    shown.add(String.format("#%06x", ((BitmapDrawable) picture).getBitmap().getPixel(0, 0) & 0xffffff));
                }
            }
            return shown.size() == 2;
        });

        assertEquals("[#6fa8dc, #93c47d]", shown.toString()); // the placeholders of the cloud's family pictures
    }

    /**
     * Creates a family through the cloud API using the token from the memory cache and returns its
     * id; await blocks, so it is called from the test thread.
     */
    private static String createFamily(String name) throws InterruptedException {
        BaseResult<FamilyBean> created = CloudAccounts.await(ViseHttp.POST("/api/family/create")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token")).addParam("familyName", name)
                .request(new TypeToken<BaseResult<FamilyBean>>() { }.getType()));
        return created.getData().getFamilyId();
    }

    /**
     * Reads a text view inside an inflated row as a plain string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
