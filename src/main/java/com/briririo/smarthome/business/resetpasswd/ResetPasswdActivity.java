/*
 * First step of a password reset: the user picks a region and enters an account, and the presenter
 * asks the server to start the reset. The region comes from the memory cache or from the device
 * locale and can be changed through SelectRegionActivity, whose result is written back to the
 * cache. Focus and text watchers keep the tips line and the reset button in step with the input,
 * and the presenter answers through the View2 methods to show loading or open the not-verified or
 * DoResetPasswdActivity screen.
 */
package com.briririo.smarthome.business.resetpasswd;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.business.login.NotVerificationAccountActivity;
import com.briririo.smarthome.business.login.SelectRegionActivity;
import com.briririo.smarthome.business.login.bean.CountryInfo;
import com.briririo.smarthome.framework.util.AccountValidator;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;

import java.util.Locale;

// 重置输入页面
public class ResetPasswdActivity extends BaseActivity implements ResetPasswdContract.View2 {
    // 主持器
    private ResetPasswdPresenter presenter;

    // 输入框
    private CustomEditext countryInput;
    private CustomEditext emailInput;
    private Button resetButton;
    private TextView loginLink;
    private TextView tipsText; // 文本框

    // 数据
    private CountryInfo selectedCountry; // 当前选中的国家数据
    /**
     * Region id sent as identity, taken either from the locale's country or from the selected
     * CountryInfo id.
     */
    private String countryCode; // 国家区号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_passwd);
    }

    @Override
    protected void initToolbar() {
        // 按钮和文本框
        countryInput = findView(R.id.et_country);
        emailInput = findView(R.id.et_email);
        resetButton = findView(R.id.btn_reset_passwd);
        loginLink = findView(R.id.tv_Login);
        tipsText = findView(R.id.tv_message_tips);
        // Starts disabled, because updateResetButtonState runs only on focus, text or region
        // changes.
        resetButton.setEnabled(false);
    }

    @Override
    protected void initViews() {
        setDebounceClick(countryInput); // 国家选择
        setDebounceClick(resetButton); // 重置
        setDebounceClick(loginLink); // 登录

        // Gaining focus only re-checks the button; losing it shows the email-format tip for a
        // non-empty value that is not an email and clears the tip for an empty field.
        emailInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                updateResetButtonState();
            }

            @Override
            public void onFocusLost(View v) {
                String account = emailInput.getText().toString().trim();
                if (!StringUtil.isEmpty(account) && !StringUtil.isEmail(account)) {
                    showTips(getResources().getString(R.string.forgetPasswdEmailFormatTips));
                } else {
                    hideTips();
                }
                updateResetButtonState();
            }
        });
        emailInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable editable, View view) {
                String account = editable.toString().trim();
                // Typing only hides the tip once the text becomes an email and never shows one, so
                // a format error appears only when focus is lost.
                if (!StringUtil.isEmpty(account) && StringUtil.isEmail(account)) {
                    hideTips();
                }
                updateResetButtonState();
            }
        });
    }

    @Override
    protected void initData() {
        // 初始化Presenter
        presenter = new ResetPasswdPresenter(this);
        // The view must be attached before any click reaches requestResetPassword, which calls
        // view.showLoading straight away.
        presenter.attachView(this);

        // 获取本地数据缓存
        selectedCountry = loadSavedCountry();
        if (selectedCountry == null) {
            // 设置默认国家
            countryCode = Locale.getDefault().getCountry();
            int cd = AccountValidator.getCountryCode(countryCode);
            String name = countryCode + " +" + cd;
            countryInput.setText(name);
        } else {
            // 更新国家信息
            String name = selectedCountry.getId() + " +" + selectedCountry.getCd();
            countryInput.setText(name);
            countryCode = selectedCountry.getId();
            AppLogger.info("读取成功");
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.et_country:
                // Request code 2 is matched again in onActivityResult.
                startActivityForResult(new Intent(this, SelectRegionActivity.class), 2);
                break;
            case R.id.btn_reset_passwd:
                // 提交账户，申请忘记密码
                final String account = emailInput.getText().toString().trim();
                final String identity = countryCode;
                // The presenter answers through navigateToReset or navigateToNotVerification.
                presenter.requestResetPassword(account, identity);
                break;
            case R.id.tv_Login:
                finish();
                break;
            default:
                break;
        }
    }

    private void updateResetButtonState() {
        // An empty region always disables the button; otherwise the trimmed text must be an email
        // or a valid account for countryCode.
        if ("".equals(countryCode)) {
            resetButton.setEnabled(false);
            return;
        }
        if (StringUtil.isEmail(emailInput.getText().toString().trim())
                || AccountValidator.isValidAccount(emailInput.getText().toString().trim(), countryCode)) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
        }
    }

    public void showTips(String text) {
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(text);
        tipsText.setBackground(getResources().getDrawable(R.drawable.text_bg_error));
    }

    public void hideTips() {
        tipsText.setVisibility(View.INVISIBLE);
        tipsText.setText("");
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
    public void navigateToNotVerification(String account) {
        Intent intent = new Intent(this, NotVerificationAccountActivity.class);
        intent.putExtra("account", account);
        startActivity(intent);
        // finish removes this screen so back does not lead to it again.
        finish();
    }

    @Override
    public void navigateToReset(String account) {
        Intent intent = new Intent(this, DoResetPasswdActivity.class);
        intent.putExtra("reset_account", account);
        // reset_account and reset_identity are the extras DoResetPasswdActivity reads in initData.
        intent.putExtra("reset_identity", countryCode);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // Cancelling the picker leaves the region unchanged; a result without
                // select_country only re-checks the button.
                if (resultCode == RESULT_OK) {
                    // 获取选中的国家数据
                    selectedCountry = (CountryInfo) data.getSerializableExtra("select_country");
                    if (selectedCountry != null) {
                        String name = selectedCountry.getId() + " +" + selectedCountry.getCd();
                        // Caching the choice lets loadSavedCountry restore it the next time this
                        // screen is created.
                        MemoryCache.getInstance().put("mcache_country", selectedCountry);
                        countryInput.setText(name);
                        countryCode = selectedCountry.getId();
                    }
                    // 更新按钮状态
                    updateResetButtonState();
                }
                break;
        }
    }

    // 读取国家缓存数据
    public CountryInfo loadSavedCountry() {
        // Returns null when nothing is cached, which initData takes as the signal to fall back to
        // the locale.
        CountryInfo saveCountry = MemoryCache.getInstance().get("mcache_country", CountryInfo.class);
        return saveCountry;
    }
}
