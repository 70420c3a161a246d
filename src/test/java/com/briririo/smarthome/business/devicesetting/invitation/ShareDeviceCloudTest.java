/*
 * Runs the sharing round trip across two accounts in one process. The owner invites the guest by
 * e-mail, the guest accepts in the shared tab of the live list, and the owner sees the invitation
 * marked accepted and deletes it. The acting account is the token held in MemoryCache under
 * "mcache_token", so each phase swaps that entry before it opens its screen. Every screen talks to
 * the cloud asynchronously, and runMainUntil drives the main looper until the result shows.
 */
package com.briririo.smarthome.business.devicesetting.invitation;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/**
 * Sharing a camera: the owner invites by e-mail (InvitationActivity), the invitee accepts it in
 * the shared tab of the live list, the owner's invitation list shows it accepted and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceCloudTest extends CloudStandInTestBase {

    @Test
    public void invitationIsAcceptedByTheInviteeThenRemovedByTheOwner() throws Exception {
        CloudAccounts.signUp(cloud, "owner@example.com", "secret12", "Owner");
        CloudAccounts.signUp(cloud, "guest@example.com", "secret12", "Guest");
        LoginResult guest = CloudAccounts.logIn("guest@example.com", "secret12");
        // Both tokens are kept for the later swaps of "mcache_token". The owner's session is the
        // one the invitation screen opens under.
        LoginResult owner = CloudAccounts.loggedIn("owner@example.com", "secret12");
        MemoryCache.getInstance().put("mcache_userinfo", new UserInfoResult());
        BaseResult<DeviceModel> added = CloudAccounts.bindCamera(owner.getToken(), "CAMUID0000000003", "Nursery", "pw");
        // The same intent, carrying the camera as the bind returned it, opens the invitation
        // screen and later the owner's invitation list.
        Intent forCamera = new Intent().putExtra("device_model", added.getData());

        InvitationActivity invite = Robolectric.buildActivity(InvitationActivity.class, forCamera).setup().get();
        ((EditText) invite.findViewById(R.id.et_email)).setText("guest@example.com");
        invite.findViewById(R.id.tv_toolbar_right_content).performClick();
        // Waits for a dialog that carries btnSingle, the one-button kind that holds the result
        // message. A dialog without it does not end the wait.
        runMainUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle) != null);
        assertEquals(invite.getString(R.string.deviceSettingShareDeviceAddSuccessTips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
        // Dismissing the success dialog closes the invitation screen, which the next line checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        assertEquals(true, invite.isFinishing());

        // From here on the screens act as the guest.
        MemoryCache.getInstance().put("mcache_token", guest.getToken());
        LiveViewListActivity live = Robolectric.buildActivity(LiveViewListActivity.class).setup().get();
        ListView shared = live.findViewById(R.id.lv_shareddeices);
        // The adapter is set only when the shared devices arrive, so it is checked for null before
        // the count.
        runMainUntil(() -> shared.getAdapter() != null && shared.getCount() == 1);
        View row = shared.getAdapter().getView(0, null, shared);
        // An invitation not yet answered shows its confirm bar ll_confirm, which holds bt_accept.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_confirm).getVisibility());
        row.findViewById(R.id.bt_accept).performClick();
        // Accepting asks for confirmation in a two-button dialog, and btnRight confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        // The row is rebuilt from the adapter on each poll, because only a freshly bound view
        // shows the accepted state.
        assertEquals(true, runMainUntil(() -> shared.getAdapter().getView(0, null, shared)
                .findViewById(R.id.ll_confirm).getVisibility() == View.GONE));

        // Back to the owner's token for the owner's invitation list.
        MemoryCache.getInstance().put("mcache_token", owner.getToken());
        InvitationListActivity list = Robolectric.buildActivity(InvitationListActivity.class, forCamera).setup().get();
        ListView sent = list.findViewById(R.id.lv_invitation_list);
        runMainUntil(() -> sent.getCount() == 1);
        View invitation = sent.getAdapter().getView(0, null, sent);
        assertEquals("guest@example.com " + list.getString(R.string.shareDeviceListAcceptedLabel),
                ((TextView) invitation.findViewById(R.id.tv_swipe_email)).getText() + " "
                        + ((TextView) invitation.findViewById(R.id.tv_swipe_status)).getText());
        // Deleting the row is answered asynchronously, so the count is polled until it drops to
        // zero.
        invitation.findViewById(R.id.tv_swipe_delete).performClick();
        assertEquals(true, runMainUntil(() -> sent.getCount() == 0));
    }
}
