/*
 * Shows the activation screen for an account that has not been verified: it says which email or
 * number the code goes to, lets the user request a new auth code and submit the typed code.
 * Account, identity, password and nickname come from intent extras. The resend request posts
 * account and identity, while the submit request posts all four plus the code. Countdown state
 * lives in the SmsCountdown singleton's static remainingSeconds, so a countdown started earlier
 * resumes instead of sending a new code, and a local CountdownTimer only redraws the resend button
 * from that shared value once per second. Both requests are tagged, so a repeat click cancels the
 * pending one, and onDestroy cancels both.
 */
package com.briririo.smarthome.business.login;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

public class NotVerificationAccountActivity extends BaseActivity {

    private TextView messageText, loginLink;
    private Button generateCodeButton, submitButton;
    private EditText authCodeInput;
    private String account;
    private String identity;
    private String nickname;
    private String password;
    private CountdownTimer countdownTimer;
    private int countdownSeconds = 90;

    @Override
    protected void onCreate(Bundle state) {
        // Fullscreen flags are set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(state);
        setContentView(R.layout.activity_not_verification);
    }

    @Override
    protected void initToolbar() {
        messageText = findView(R.id.tv_notveri_msg1);
        loginLink = findView(R.id.tv_Login);
        authCodeInput = findView(R.id.et_authCode);
        generateCodeButton = findView(R.id.bt_generateCode);
        submitButton = findView(R.id.bt_submit);
    }

    @Override
    protected void initViews() {
        setDebounceClick(generateCodeButton);
        setDebounceClick(submitButton);
        setDebounceClick(loginLink);

    }


    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            account = bundle.getString("account");
            identity = bundle.getString("identity");
            password = bundle.getString("password");
            nickname = bundle.getString("nickname");
        }
        // An email account gets the email wording; anything else gets the number wording.
        String identifyStr = StringUtil.isEmail(account) ? getString(R.string.loginActivateEmailType) : getString(R.string.loginActivateNumberType);
        messageText.setText(getString(R.string.loginActivateAccountTips, identifyStr, account));
        countdownTimer = new CountdownTimer();
        // Opening the screen either resumes a running countdown or sends a code right away.
        restoreCountdown();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.bt_generateCode:
                resendAuthCode();
                break;
            case R.id.bt_submit:
                submitAuthCode();
                break;
            case R.id.tv_Login:
                NotVerificationAccountActivity.this.finish();
                break;
        }
    }

    private void resendAuthCode() {
        super.showLoading2();
        // Cancels any resend still pending under the same tag before posting again.
        ViseHttp.cancelTag("req_tag_resend_authcode");
        ViseHttp.POST("example-smart-global/api/global/user/resendAuthcode")
                .tag("req_tag_resend_authcode")
                .addForm("account", account)
                .addForm("identity", identity)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> data) {
                        handleResendResult((BaseResult<String>) data);
                    }

                    public void handleResendResult(BaseResult<String> data) {
                        // Code "0" marks success; the shared countdown starts first, so the local
                        // ticker reads a positive remainingSeconds.
                        if ("0".equals(data.getCode())) {
                            SmsCountdown.getInstance().startCountdown();
                            startCountdown();
                        } else {
                            ViseLog.e(data);
                        }
                        // The loading indicator is hidden on both server outcomes.
                        hideLoading2();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        ViseLog.e(errMsg);
                    }
                });
    }

    private void submitAuthCode() {
        super.showLoading2();
        String authCode= authCodeInput.getText().toString().trim();
        ViseHttp.cancelTag("req_tag_submit");
        ViseHttp.POST("example-smart-global/api/global/user/checkRegister")
                .tag("req_tag_submit")
                .addForm("account", account)
                .addForm("password", password)
                .addForm("nickname", nickname)
                .addForm("identity", identity)
                .addForm("authcode", authCode)
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> data) {
                        handleSubmitResult((BaseResult<String>) data);
                    }

                    public void handleSubmitResult(BaseResult<String> data) {
                        hideLoading2();
                        // The server's own message is shown in both cases; only success closes the
                        // screen.
                        if ("0".equals(data.getCode())) {
                            showSuccessDialog(data.getMsg());
                        } else {
                            showErrorDialog(data.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        // Transport failures show a generic network message instead of server
                        // text.
                        showErrorDialog(getString(R.string.commonNetworkErrorTips));
                    }
                });
    }

    private void showSuccessDialog(String message) {
        OkDialog okDialog = new OkDialog(this.context,
                message, getString(R.string.commonOkBtnLabel));
        okDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int ix) {
                okDialog.dismiss();
                NotVerificationAccountActivity.this.finish();
            }
        });
        // The dialog cannot be dismissed with back, so the screen closes only through the OK
        // button.
        okDialog.setCancelable(false);
        okDialog.show();
    }

    private void showErrorDialog(String message) {
        OkDialog okDialog = new OkDialog(this.context,
                message, getString(R.string.commonOkBtnLabel));
        okDialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int ix) {
                okDialog.dismiss();
            }
        });
        okDialog.setCancelable(false);
        okDialog.show();
    }

    // 倒计时未结束则继续显示，否则重新发送验证码
    private void restoreCountdown() {
        // The account is set on the singleton before remainingSeconds is read.
        SmsCountdown.getInstance().setAccount(account);
        // For example, with 40 seconds left the countdown resumes; at 0 a new code is requested.
        if (SmsCountdown.remainingSeconds > 0) {
            startCountdown();
        } else {
            resendAuthCode();
        }
    }

    private void startCountdown() {
        // Ticks every 1000 ms; with remainingSeconds at 40 the button shows 40 followed by the
        // unit string and stays disabled.
        countdownTimer.start(1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                int remainingSeconds = SmsCountdown.remainingSeconds;
                if (remainingSeconds > 0) {
                    String label = remainingSeconds + getString(R.string.loginActivateSecondUnit);
                    generateCodeButton.setEnabled(false);
                    generateCodeButton.setText(label);

                } else {
                    generateCodeButton.setEnabled(true);
                    generateCodeButton.setText(R.string.loginActivateGenerateVerificationCode);
                    // At zero the button is re-enabled with its original text and the ticker
                    // stops.
                    countdownTimer.stop();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null-checked because the timer is created only in initData.
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
        // Cancels both tags so no callback touches views after destroy.
        ViseHttp.cancelTag("req_tag_resend_authcode");
        ViseHttp.cancelTag("req_tag_submit");
    }
}
