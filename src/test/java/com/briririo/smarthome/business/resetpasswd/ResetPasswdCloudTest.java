package com.briririo.smarthome.business.resetpasswd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.olympia.babyruf.R;
import com.vise.xsnow.http.ViseHttp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import cloudstub.CloudAccounts;
import cloudstub.CloudStandIn;
import cloudstub.CloudState;

/** The reset-password job against the cloud stand-in: account, mailed code, new password, login. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswdCloudTest {

    private static CloudState cloud;

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start();
        ViseHttp.mPath = "";
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
        ViseHttp.mPath = "";
    }

    @Test
    public void resetWithTheMailedCodeThenLogInWithTheNewPassword() throws Exception {
        CloudAccounts.signUp(cloud, "dan@example.com", "secret12", "Dan");
        ResetPasswdActivity request = Robolectric.buildActivity(ResetPasswdActivity.class).setup().get();
        ((EditText) request.findViewById(R.id.et_email)).setText("dan@example.com");
        request.findViewById(R.id.btn_reset_passwd).performClick();
        waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        Intent next = shadowOf(request).getNextStartedActivity();
        assertEquals(DoResetPasswdActivity.class.getName(), next.getComponent().getClassName());

        DoResetPasswdActivity reset = Robolectric.buildActivity(DoResetPasswdActivity.class, next).setup().get();
        ((EditText) reset.findViewById(R.id.et_new_pw)).setText("newpass34");
        ((EditText) reset.findViewById(R.id.et_confirm_pw)).setText("newpass34");
        ((EditText) reset.findViewById(R.id.et_valid_code)).setText(cloud.lastAuthCode("dan@example.com"));
        reset.findViewById(R.id.bt_submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvText) != null);
        assertEquals("success", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();

        assertTrue(reset.isFinishing());
        assertNull(CloudAccounts.logIn("dan@example.com", "secret12"));
        assertNotNull(CloudAccounts.logIn("dan@example.com", "newpass34"));
    }

    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 250 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
