/*
 * Second step of a password reset: it takes the account and region code handed over in the
 * launching Intent, collects a new password twice plus an SMS code, and posts them to the server.
 * initToolbar binds the views that initViews later wires to focus and text watchers, so the
 * watchers depend on those fields already being set. Every input change funnels into
 * updateSubmitState, which gates the submit button. Clicks reach onViewClick and become tagged
 * ViseHttp requests that are cancelled again before a new send and in onDestroy, while a
 * CountdownTimer mirrors the shared SmsCountdown value onto the resend button.
 */
package com.briririo.smarthome.business.resetpasswd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.login.SmsCountdown;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

// 重置处理界面
public class DoResetPasswdActivity extends BaseActivity {
    // Toolbar
    private Toolbar toolbar;
    private TextView toolbarTitle;

    // 输入框
    private CustomEditext newPasswordInput;
    private CustomEditext confirmPasswordInput;
    private CustomEditext validCodeInput;
    private Button validCodeButton;
    private TextView tipsText;
    private Button submitButton;

    // 数据
    private String account; // 账户
    /**
     * Region code from the previous screen, sent as the identity form field with both requests
     * here; it stays null if the Intent is missing.
     */
    private String identity; // 国家区号
    /**
     * Only refreshes the resend button once per tick; the remaining seconds are read from
     * SmsCountdown.remainingSeconds rather than kept in this activity.
     */
    private CountdownTimer countdownTimer; // 验证码倒计时工具

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_passwd_do);
    }

    @Override
    protected void initToolbar() {
        // 标题栏设置
        toolbar = findView(R.id.tb_common_toolbar);
        toolbarTitle = findView(R.id.tv_toolbar_title);
        // Blanks the built-in toolbar title so the label comes only from toolbarTitle.
        toolbar.setTitle("");
        toolbarTitle.setText(getString(R.string.forgetPasswdResetBtnLabel));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // 返回按钮
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Back navigation goes through a ThrottledClickListener with a 1000 ms window and simply
        // finishes this screen.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // 按钮和文本框
        newPasswordInput = findView(R.id.et_new_pw);
        confirmPasswordInput = findView(R.id.et_confirm_pw);
        validCodeInput = findView(R.id.et_valid_code);
        validCodeButton = findView(R.id.bt_validCode);
        tipsText = findView(R.id.tv_resetPwTips);
        submitButton = findView(R.id.bt_submit);
        // 更新按钮状态
        updateSubmitState();
    }

    @Override
    protected void initViews() {
        // Both buttons are routed through setDebounceClick to onViewClick, where they are told
        // apart by view id.
        setDebounceClick(validCodeButton); // 获取验证码
        setDebounceClick(submitButton); // 提交

        // While the new password has focus the rule hint shows in the normal style; when focus
        // leaves, the hint stays visible and the field turns to the error drawable only if
        // VersionUtil.isValid rejects the text.
        newPasswordInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(getResources().getString(R.string.loginPasswdInvalidTips));
                tipsText.setBackground(getResources().getDrawable(R.drawable.text_bg_correct));
                newPasswordInput
                        .setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
            }

            @Override
            public void onFocusLost(View v) {
                tipsText.setVisibility(View.INVISIBLE);
                if (!VersionUtil.isValid(newPasswordInput.getText().toString())) {
                    newPasswordInput.setBackground(
                            getResources().getDrawable(R.drawable.inputedit_layers_error));
                    // The hint keeps the background set in onFocusGained here, whereas the
                    // mismatch case below switches it to the error drawable.
                    tipsText.setVisibility(View.VISIBLE);
                    tipsText.setText(getString(R.string.loginPasswdInvalidTips));
                }
                updateSubmitState();
            }
        });
        // Re-evaluating on every keystroke lets the submit button react before focus ever leaves
        // the field.
        newPasswordInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable editable, View view) {
                updateSubmitState();
            }
        });

        confirmPasswordInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(getResources().getString(R.string.loginPasswdInvalidTips));
                tipsText.setBackground(getResources().getDrawable(R.drawable.text_bg_correct));
                confirmPasswordInput
                        .setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
            }

            @Override
            public void onFocusLost(View v) {
                tipsText.setVisibility(View.INVISIBLE);
                // Exact, case-sensitive comparison with the new password; leaving an empty confirm
                // field while the new one has text counts as a mismatch.
                if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    confirmPasswordInput.setBackground(
                            getResources().getDrawable(R.drawable.inputedit_layers_error));
                    tipsText.setVisibility(View.VISIBLE);
                    // For a mismatch the hint itself also takes the error drawable, until the next
                    // onFocusGained restores the normal background.
                    tipsText.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                    tipsText.setText(getString(R.string.signUpPasswordMismatchTips));
                }
                updateSubmitState();
            }
        });
        confirmPasswordInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable editable, View view) {
                updateSubmitState();
            }
        });
        // The code field has no focus handling; only whether it is blank matters, through
        // updateSubmitState.
        validCodeInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable editable, View view) {
                updateSubmitState();
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are written by ResetPasswdActivity.navigateToReset.
            account = intent.getStringExtra("reset_account");
            identity = intent.getStringExtra("reset_identity");
        }

        // 开始倒计时
        countdownTimer = new CountdownTimer();
        // The timer must exist before startCountdown calls start on it; the countdown begins as
        // soon as the screen opens, without any code request sent from here.
        startCountdown();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.bt_validCode:
                // 重新获取验证码
                resendAuthCode();
                break;
            case R.id.bt_submit:
                // A code that is blank after trimming makes submit do nothing; updateSubmitState
                // normally keeps the button disabled in that case as well.
                String authcode = validCodeInput.getText().toString().trim();
                if ("".equals(authcode)) {
                    return;
                }
                // 提交设置
                submitReset();
                break;
            default:
                break;
        }
    }

    // 启动倒计时
    private void startCountdown() {
        // Hands the account to the shared SmsCountdown and starts its count; the tick listener
        // below then reads that count back.
        SmsCountdown.getInstance().setAccount(account);
        SmsCountdown.getInstance().startCountdown();
        // Ticks every 1000 ms; for example, with 30 seconds left the button shows 30 followed by
        // the seconds unit and stays disabled, and once the value is 0 or below the timer stops
        // and the button is re-enabled with the get-code label.
        countdownTimer.start(1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                final int countdown = SmsCountdown.remainingSeconds;
                if (countdown <= 0) {
                    countdownTimer.stop();
                    validCodeButton.setText(getString(R.string.loginActivateGenerateVerificationCode));
                    validCodeButton.setEnabled(true);
                } else {
                    final String text = countdown + getString(R.string.loginActivateSecondUnit);
                    validCodeButton.setText(text);
                    validCodeButton.setEnabled(false);
                }
            }
        });
    }

    // 重新获取验证码
    private void resendAuthCode() {
        // The loading indicator is hidden again at the start of both callbacks.
        showLoading2();
        final String password = confirmPasswordInput.getText().toString().trim();
        final String authcode = validCodeInput.getText().toString();

        String tag = "req_tag_resend_authcode";
        // Cancelling any earlier request with this tag first means at most one resend is pending.
        ViseHttp.cancelTag(tag);
        ViseHttp.POST("example-home-service/api/global/user/resendAuthcodeForReset")
                .tag(tag) // 添加标签
                .addForm("account", account) // 用户账户
                .addForm("identity", identity) // 国家区号
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        hideLoading2();
                        // Code "0" is success and restarts the countdown, which disables the
                        // button again; any other code shows the server's message.
                        if ("0".equals(result.getCode())) {
                            // 获取成功，开始倒计时
                            SmsCountdown.getInstance().startCountdown();
                            startCountdown();
                        } else {
                            showErrorDialog(result.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        hideLoading2();
                        // Network failures show a generic message instead of the library's msg.
                        showErrorDialog(getString(R.string.commonNetworkErrorTips)); // 接口访问失败
                    }
                });
    }

    // 提交重置
    private void submitReset() {
        showLoading2();
        // Only the confirm field is sent; updateSubmitState has already required it to equal the
        // trimmed new password. The password goes through PasswordEncryptor before posting, and
        // the code is sent untrimmed.
        final String password = confirmPasswordInput.getText().toString().trim();
        final String authcode = validCodeInput.getText().toString();

        String tag = "req_tag_submit";
        ViseHttp.cancelTag(tag);
        ViseHttp.POST("example-home-service/api/global/user/checkResetPassword")
                .tag(tag) // 添加标签
                .addForm("account", account) // 用户账户
                .addForm("identity", identity) // 国家区号
                .addForm("password", PasswordEncryptor.encrypt(password)) // 重置密码
                .addForm("authcode", authcode) // 验证码
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        hideLoading2();
                        if ("0".equals(result.getCode())) {
                            // The success dialog finishes the activity when dismissed, while an
                            // error leaves the user on the form to correct the input.
                            showSuccessDialog(result.getMsg()); // 接口返回成功
                        } else {
                            showErrorDialog(result.getMsg()); // 接口返回失败
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        hideLoading2();
                        showErrorDialog(getString(R.string.commonNetworkErrorTips)); // 接口访问失败
                    }
                });
    }

    // 显示成功提示对话框
    private void showSuccessDialog(String msg) {
        final OkDialog dialog = new OkDialog(context, msg,
                getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int position) {
                dialog.dismiss();
                finish();
            }
        });
        // Not cancelable, so the OK button is the only way out, which makes sure finish runs after
        // a successful reset.
        dialog.setCancelable(false);
        dialog.show();
    }

    // 显示错误提示对话框
    private void showErrorDialog(String msg) {
        final OkDialog dialog = new OkDialog(context, msg,
                getString(R.string.commonOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int position) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        // After this dialog is dismissed the screen stays open so the user can retry.
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before initData has created the timer.
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
        // Cancels the two tagged requests this screen may still have pending.
        ViseHttp.cancelTag("req_tag_resend_authcode");
        ViseHttp.cancelTag("req_tag_submit");
    }

    // 更新提交按钮状态
    private void updateSubmitState() {
        String newPassword = newPasswordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();
        String validCode = validCodeInput.getText().toString().trim();
        // Enabled only when both trimmed passwords pass VersionUtil.isValid and are equal and the
        // trimmed code is not empty; two equal valid passwords with an empty code field still
        // leave it disabled.
        if (VersionUtil.isValid(newPassword) && VersionUtil.isValid(confirmPassword) && newPassword.equals(confirmPassword)
                && !"".equals(validCode)) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }

    }
}
