/*
 * Resets a password end to end. An account is created in the test cloud, and the request screen
 * asks for a code for its address, then opens DoResetPasswdActivity. That screen takes the new
 * password twice along with the code the cloud recorded for the address. After the success dialog
 * is dismissed the screen finishes, and logins with the old and new passwords confirm which one
 * the cloud now accepts.
 */
package com.briririo.smarthome.business.resetpasswd;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** The reset-password job against the cloud stand-in: account, mailed code, new password, login. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswdCloudTest extends CloudStandInTestBase {

    @Test
    public void resetWithTheMailedCodeThenLogInWithTheNewPassword() throws Exception {
        CloudAccounts.signUp(cloud, "dan@example.com", "secret12", "Dan");
        ResetPasswdActivity request = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
        ((EditText) request.findViewById(R.id.et_email)).setText("dan@example.com");
        request.findViewById(R.id.btn_reset_passwd).performClick();
        Intent next = CloudAccounts.nextStartedActivity(request);
        assertEquals(DoResetPasswdActivity.class.getName(), next.getComponent().getClassName());

        DoResetPasswdActivity reset = Robolectric.buildActivity(DoResetPasswdActivity.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.et_new_pw)).setText("newpass34");
        ((EditText) reset.findViewById(R.id.et_confirm_pw)).setText("newpass34");
        ((EditText) reset.findViewById(R.id.et_valid_code)).setText(cloud.lastAuthCode("dan@example.com"));
        reset.findViewById(R.id.bt_submit).performClick();
        // Waits until a dialog with a message view exists, since the submit reply arrives
        // asynchronously.
        runMainUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvText) != null);
        assertEquals("success", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
        // Dismissing through the single button is what the finishing check below depends on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();

        assertTrue(reset.isFinishing());
        // A null login means the old password is no longer accepted.
        assertNull(CloudAccounts.logIn("dan@example.com", "secret12"));
        assertNotNull(CloudAccounts.logIn("dan@example.com", "newpass34"));
    }
}
