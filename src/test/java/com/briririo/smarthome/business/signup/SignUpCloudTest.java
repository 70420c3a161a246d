/*
 * Signs up through the form, then confirms the account on the code screen. It submits a wrong code
 * first, then the code the cloud recorded for the address. Until the right code is submitted the
 * account cannot log in; afterwards the finish dialog closes the screen and the account logs in
 * with its nickname. dialogText waits for a newer dialog than the one already shown, so two
 * dialogs in a row are told apart.
 */
package com.briririo.smarthome.business.signup;

import static cloudstub.CloudAccounts.runMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.olympia.babyruf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandInTestBase;

/** The sign-up job against the cloud stand-in: form, mailed code, then the account logs in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpCloudTest extends CloudStandInTestBase {

    @Test
    public void signUpWithTheMailedCodeThenLogIn() throws Exception {
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.et_nickname)).setText("Cleo");
        ((EditText) form.findViewById(R.id.et_email)).setText("cleo@example.com");
        ((EditText) form.findViewById(R.id.et_passwd)).setText("secret12");
        ((EditText) form.findViewById(R.id.et_repasswd)).setText("secret12");
        form.findViewById(R.id.btn_signup).performClick();
        Intent next = CloudAccounts.nextStartedActivity(form);
        assertEquals(AccountCreatedActivity.class.getName(), next.getComponent().getClassName());

        AccountCreatedActivity codeScreen = Robolectric.buildActivity(AccountCreatedActivity.class, next).setup().get();
        // Before confirmation the cloud refuses the login.
        assertNull(CloudAccounts.logIn("cleo@example.com", "secret12"));
        ((EditText) codeScreen.findViewById(R.id.et_authCode)).setText("x" + cloud.lastAuthCode("cleo@example.com"));
        // The submitted code has x prefixed to the recorded one, so it cannot match.
        codeScreen.findViewById(R.id.btn_submit).performClick();
        String wrong = dialogText();
        // Work the first reply scheduled within two seconds runs before the code is corrected and
        // resubmitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) codeScreen.findViewById(R.id.et_authCode)).setText(cloud.lastAuthCode("cleo@example.com"));
        codeScreen.findViewById(R.id.btn_submit).performClick();
        assertEquals(codeScreen.getString(R.string.signUpFinishedTips), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();

        assertEquals("wrong verification code", wrong);
        assertTrue(codeScreen.isFinishing());
        assertEquals("Cleo", CloudAccounts.logIn("cleo@example.com", "secret12").getNickName());
    }

    /** The text of the next message dialog to open. */
    private static String dialogText() throws InterruptedException {
        // Captured first so a dialog left from an earlier step is not mistaken for the new one; it
        // may be null when no dialog was shown yet.
        Dialog before = ShadowDialog.getLatestDialog();
        // Polls for both a different dialog and one that holds the tvText view before reading its
        // text.
        runMainUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.tvText) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString();
    }
}
