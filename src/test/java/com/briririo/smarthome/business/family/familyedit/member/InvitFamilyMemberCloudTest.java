/*
 * Two accounts sign up, and the first one creates a family. Through InvitFamilyMemberActivity it
 * first invites an unknown address, which is refused, and then the second account, typed with
 * surrounding spaces. The second account then opens FamilyListActivity, sees the pending
 * invitation row and accepts it, after which the header shows the family. Dialog and row texts are
 * captured as they appear and asserted together at the end. A member-list query made as the
 * creator then confirms the new member's state.
 */
package com.briririo.smarthome.business.family.familyedit.member;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.bean.MemberBean;
import com.briririo.smarthome.business.family.familylist.FamilyListActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.xsnow.http.ViseHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** Against the cloud stand-in: a family's creator invites a member, who accepts on the family list. */
@RunWith(RobolectricTestRunner.class)
public class InvitFamilyMemberCloudTest extends CloudStandInTestBase {

    @Test
    public void invitedAccountAcceptsAndGetsTheFamilyAsDefault() throws Exception {
        CloudAccounts.signUp(cloud, "dana@example.com", "secret12", "Dana");
        CloudAccounts.signUp(cloud, "eve@example.com", "secret12", "Eve");
        // The creator's token is kept for the direct requests made later in the test.
        String dana = logIn("dana@example.com");
        BaseResult<FamilyBean> home = CloudAccounts.await(ViseHttp.POST("/api/family/create").addParam("token", dana)
                .addParam("familyName", "Home").request(new TypeToken<BaseResult<FamilyBean>>() { }.getType()));

        Intent invite = new Intent(RuntimeEnvironment.getApplication(), InvitFamilyMemberActivity.class)
                .putExtra("family_id", home.getData().getFamilyId());
        InvitFamilyMemberActivity inviter = Robolectric.buildActivity(InvitFamilyMemberActivity.class, invite).setup().get();
        ((TextView) inviter.findViewById(R.id.et_email)).setText("nobody@example.com");
        // The toolbar's right text sends the invitation.
        inviter.findViewById(R.id.tv_toolbar_right_content).performClick();
        // With null, any dialog that has a tvText counts; the refused dialog is kept so the next
        // wait can tell a new dialog apart from it.
        Dialog refused = waitForDialog(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // one tap a second passes
        ((TextView) inviter.findViewById(R.id.et_email)).setText(" eve@example.com ");
        inviter.findViewById(R.id.tv_toolbar_right_content).performClick();
        // Passing the refused dialog makes the wait ignore it until a different dialog appears.
        Dialog sent = waitForDialog(refused);
        String sentText = ((TextView) sent.findViewById(R.id.tvText)).getText().toString();
        // btnSingle closes the success dialog; the RESULT_OK asserted below is the result the
        // inviter then holds.
        sent.findViewById(R.id.btnSingle).performClick();

        // The token is discarded, so this call serves only to switch the signed-in account that
        // the next activity acts as.
        logIn("eve@example.com");
        FamilyListActivity list = Robolectric.buildActivity(FamilyListActivity.class).setup().get();
        RecyclerView families = list.findViewById(R.id.cv_family_list);
        // The list loads over the network; exactly one row, the pending invitation, is expected.
        runMainUntil(() -> families.getChildCount() == 1);
        View row = families.getChildAt(0);
        String inviteText = ((TextView) row.findViewById(R.id.tv_invite)).getText().toString();
        row.findViewById(R.id.bt_accept).performClick();
        TextView header = list.findViewById(R.id.tv_family_name);
        // The header naming the family shows that the accept finished and that the family became
        // the default.
        runMainUntil(() -> "Home".equals(header.getText().toString()));

        // Each dialog's text is read after both dialogs have been shown, so this relies on the
        // refused dialog's view still holding its text.
        assertEquals("account does not exist", ((TextView) refused.findViewById(R.id.tvText)).getText().toString());
        assertEquals(inviter.getString(R.string.deviceSettingShareDeviceAddSuccessTips), sentText);
        assertEquals(Activity.RESULT_OK, shadowOf(inviter).getResultCode());
        // The invitation row names the inviter by the nickname given at sign-up.
        assertEquals(list.getString(R.string.familyListInviteTips, "Dana"), inviteText);
        assertEquals(View.VISIBLE, list.findViewById(R.id.family_container).getVisibility());
        BaseResult<List<MemberBean>> members = CloudAccounts.await(ViseHttp.GET("/api/family/getFamilyMemberList")
                .addParam("token", dana).addParam("familyId", home.getData().getFamilyId())
                .request(new TypeToken<BaseResult<List<MemberBean>>>() { }.getType()));
        // Index 1 assumes the creator is listed first; state 1 is the value expected for a member
        // who has accepted.
        assertEquals("Eve 1", members.getData().get(1).getNickname() + " " + members.getData().get(1).getState());
    }

    /**
     * Signs in with the password shared by every test account and returns the session token.
     */
    private static String logIn(String account) throws InterruptedException {
        return CloudAccounts.loggedIn(account, "secret12").getToken();
    }

    /**
     * Waits for a dialog other than before that contains the tvText view, then returns that latest
     * dialog; dialogs without tvText are passed over.
     */
    private static Dialog waitForDialog(Dialog before) throws Exception {
        runMainUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvText) != null);
        return ShadowDialog.getLatestDialog();
    }
}
