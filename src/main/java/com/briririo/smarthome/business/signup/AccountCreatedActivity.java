/*
 * Screen shown after a sign-up request is accepted, where the user types the verification code. It
 * reads the account, nickname, password and identity from intent extras put there by
 * SignUpPresenterImpl. It passes these, with the typed code, to AccountCreatePresenterImpl, which
 * answers through the AccountCreateView methods here. A one-second ticker mirrors the shared
 * SmsCountdown state onto the resend button and keeps the button disabled until the count reaches
 * zero.
 */
package com.briririo.smarthome.business.signup;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.login.SmsCountdown;
import com.briririo.smarthome.business.signup.SignUpContract.AccountCreateView;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

public class AccountCreatedActivity extends BaseActivity implements AccountCreateView {

    private Button identCodeButton;
    private Button submitButton;
    private TextView loginLinkText;
    private TextView notVerifiedTipText;
    private AccountCreatePresenterImpl presenter;

    private CountdownTimer countDownTimer;
    private int resendSeconds = 90;
    private EditText authCodeField;
    private String email;
    private String nickname;
    private String password;
    private String identity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_created);
    }

    @Override
    protected void initToolbar() {
        // initViews and initData use these views, so they have to be bound first.
        authCodeField = (EditText) findView(R.id.et_authCode);
        identCodeButton = (Button) findView(R.id.bt_identCode);
        submitButton = (Button) findView(R.id.btn_submit);
        loginLinkText = (TextView) findView(R.id.tv_Login);
        notVerifiedTipText = (TextView) findView(R.id.tv_notveri_msg1);
    }

    @Override
    protected void initViews() {
        setDebounceClick(identCodeButton);
        setDebounceClick(submitButton);
        setDebounceClick(loginLinkText);
    }

    @Override
    protected void initData() {
        presenter = new AccountCreatePresenterImpl(this);
        presenter.setView(this);
        // The extra keys match those SignUpPresenterImpl puts on the intent, and the password
        // arrives already passed through PasswordEncryptor.encrypt.
        email = getIntent().getStringExtra("extra_email");
        nickname = getIntent().getStringExtra("extra_nickname");
        password = getIntent().getStringExtra("extra_passwd");
        identity = getIntent().getStringExtra("extra_identity");

        // The tip names the kind of account, using the e-mail wording when the account parses as
        // an address and the phone-number wording otherwise, and then shows the account itself.
        String accountType = StringUtil.isEmail(email) ? getString(R.string.loginActivateEmailType) : getString(R.string.loginActivateNumberType);
        notVerifiedTipText.setText(getString(R.string.loginActivateAccountTips, accountType, email));

        countDownTimer = new CountdownTimer();
        // The countdown starts on arrival, with no resend request, so the resend button begins
        // disabled.
        startCountDown();
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_Login: {
                finish();
                break;
            }
            case R.id.btn_submit: {
                String authCode = authCodeField.getText().toString().trim();
                // An empty code, after trimming, is ignored without any message.
                if ("".equals(authCode)) {
                    return;
                }
                presenter.submitRegister(email, password, nickname, identity, authCode);
                break;
            }
            case R.id.bt_identCode: {
                presenter.resendAuthCode(email, identity);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels pending requests and stops the ticker, so the button is no longer updated after
        // this screen is destroyed.
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void showLoading() {
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void startCountDown() {
        // The account and the countdown are stored in the SmsCountdown singleton, so the remaining
        // time is kept outside this activity.
        SmsCountdown.getInstance().setAccount(email);
        SmsCountdown.getInstance().startCountdown();
        countDownTimer.startInterval(1000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // The shown value comes from SmsCountdown's static field, not from the tick
                // argument; for example, with 45 remaining the button is disabled and reads 45
                // followed by the seconds unit.
                int remainingSeconds = SmsCountdown.remainingSeconds;
                if (remainingSeconds > 0) {
                    String tips = remainingSeconds + getString(R.string.loginActivateSecondUnit);
                    identCodeButton.setEnabled(false);
                    identCodeButton.setText(tips);
                } else {
                    // At zero the button is enabled again with its generate-code label and the
                    // ticker is cancelled, so a later successful resend has to call startCountDown
                    // again.
                    identCodeButton.setEnabled(true);
                    identCodeButton.setText(R.string.loginActivateGenerateVerificationCode);
                    countDownTimer.cancel();
                }
            }
        });
    }

    @Override
    public void showErrorDialog(String msg) {
        OkDialog dialog = new OkDialog(context, msg, getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int button) {
                dialog.cancel();
            }
        });
        // The dialog is not cancelable, so only its OK button closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void showSuccessDialog(String msg) {
        // The msg argument is not shown; the dialog always carries the fixed sign-up-finished
        // text, and pressing OK also closes this screen.
        OkDialog dialog = new OkDialog(context, context.getString(R.string.signUpFinishedTips), getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int button) {
                dialog.cancel();
                AccountCreatedActivity.this.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

}
