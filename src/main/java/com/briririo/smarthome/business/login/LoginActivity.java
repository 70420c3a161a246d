/*
 * Drives the login screen: it collects a country, an account (email or phone number) and a
 * password, checks them as the user types or leaves a field, and enables the login button only
 * when all three pass. The country comes from the memory-cache entry "mcache_country", which is
 * written when the user picks one in SelectRegionActivity, or else from the device locale. Its id
 * is kept in countryCode, which both the account check and the login call use. Focus and text
 * watchers recolor the fields through markInputValid and showInputError, then call
 * updateLoginButton to recompute the button state. A login click hands the trimmed account,
 * password and countryCode to LoginPresenter, which answers through promptCountryChoice,
 * fillAccount and the loading hooks.
 */
package com.briririo.smarthome.business.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.business.login.bean.CountryInfo;
import com.briririo.smarthome.business.resetpasswd.ResetPasswdActivity;
import com.briririo.smarthome.business.signup.SignUpActivity;
import com.briririo.smarthome.framework.util.AccountValidator;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;

import java.util.Locale;

public class LoginActivity extends BaseActivity implements LoginContract.View2 {

    private CustomEditext countryInput;
    private CustomEditext accountInput;
    private CustomEditext passwordInput;
    private Button loginButton;
    private TextView forgetPasswordText;
    private TextView createAccountText;
    private LoginPresenter presenter;
    private CountryInfo selectedCountry;
    /**
     * Region id taken from the locale or from CountryInfo.getId(); AccountValidator checks phone
     * accounts against it, and an empty value keeps login disabled.
     */
    private String countryCode;
    /**
     * Written only by checkAccountInput and read when the account field regains focus, so an
     * account that failed its last focus-lost check shows the error tip again.
     */
    private boolean emailInvalid = false;
    private ScrollView scrollView;
    private TextView tipText;
    private Button signUpButton;


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initToolbar() {
        countryInput = findView(R.id.et_country);
        accountInput = findView(R.id.et_account);
        passwordInput = findView(R.id.et_pwd);
        loginButton = findView(R.id.btn_login);
        forgetPasswordText = findView(R.id.tv_forgetpsw);
        createAccountText = findView(R.id.tv_createaccout);
        signUpButton = findView(R.id.btn_signup);
        tipText = findView(R.id.tv_message_tips);
        // Starts disabled; only updateLoginButton turns it on.
        loginButton.setEnabled(false);
        scrollView = findView(R.id.sl_login);

    }

    @Override
    protected void initData() {
        // Created and attached here and detached in onDestroy, so presenter callbacks reach this
        // view only while the activity is alive.
        presenter = new LoginPresenter(this);
        presenter.attachView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //重置请求路径
        ViseHttp.mPath = "";
        //尝试拿缓存的国家
        selectedCountry = getCachedCountry();
        //没有缓存时使用系统地区的国家
        if (selectedCountry == null) {
            // Locale.getCountry() can return an empty string, and updateLoginButton then keeps
            // login disabled. The label has the form "<id> +<dial code>".
            countryCode = Locale.getDefault().getCountry();
            int dialCode = AccountValidator.getCountryCode(countryCode);
            String label = countryCode + " +" + dialCode;
            countryInput.setText(label);
        } else {
            // Same "<id> +<dial code>" label, built from the cached choice.
            String label = selectedCountry.getId() + " +" + selectedCountry.getCd();
            countryInput.setText(label);
            countryCode = selectedCountry.getId();
        }

    }

    //获取缓存国家
    public CountryInfo getCachedCountry() {
        // onResume treats a null result as no cached choice and falls back to the locale.
        return (MemoryCache.getInstance().get("mcache_country", CountryInfo.class));
    }

    @Override
    protected void initViews() {
        setDebounceClick(countryInput);
        setDebounceClick(loginButton);
        setDebounceClick(forgetPasswordText);
        setDebounceClick(createAccountText);
        setDebounceClick(passwordInput);
        setDebounceClick(signUpButton);

        // 账号
        accountInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                // The handler does nothing unless a country came from the cache or the picker,
                // even when countryCode was set from the locale.
                if (selectedCountry == null) {
                    return;
                }
                // 获取输入的账号
                String account = accountInput.getText().toString().trim();

                if (emailInvalid) { // 邮箱或手机号码
                    showErrorTip(getString(R.string.loginEmailInvalidTips));
                } else {
                    markInputValid(accountInput);
                }
                updateLoginButton();
            }

            @Override
            public void onFocusLost(View v) {
                checkAccountInput();
            }

        });

        // 账号
        accountInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View v) {
                if (selectedCountry == null) {
                    return;
                }
                // Valid typing clears the error background at once, but invalid typing sets no
                // error; errors appear only on focus loss.
                if (isValidAccount(s.toString())) {
                    markInputValid(accountInput);
                }
                updateLoginButton();
            }
        });

        //密码
        passwordInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View v) {
                updateLoginButton();
                // 获取输入的密码
                String passwd = passwordInput.getText().toString().trim();
                tipText.setVisibility(View.GONE);
                // An empty password shows the hint with the neutral background rather than the
                // error one.
                if ("".equals(passwd)) {
                    showCorrectTip(getResources().getString(R.string.loginPasswdInvalidTips));
                    return;
                } else {
                    if (!isValidPassword(passwd)) {
                        showErrorTip(getResources().getString(R.string.loginPasswdInvalidTips));
                        return;
                    } else {
                        tipText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onFocusLost(View v) {

                // 获取输入的密码
                String passwd = passwordInput.getText().toString().trim();
                // isValidPassword rejects an empty password, so leaving the field blank also marks
                // it with the error background (flag 2).
                if (!isValidPassword(passwd)) {
                    showInputError(2, getResources().getString(R.string.loginPasswdInvalidTips));
                } else {
                    // 标识输入正确
                    markInputValid(passwordInput);
                }
                updateLoginButton();
            }
        });

        // 标识文本有变化
        accountInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View v) {
                // 获取输入的账号
                String account = s.toString().trim();
                // 标识输入正确
                if (isValidAccount(account)) {
                    markInputValid(accountInput);
                }
                updateLoginButton();
            }
        });
        // 标识文本有变化
        passwordInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View v) {
                // 获取输入的密码
                String passwd = s.toString().trim();
                // 标识输入正确
                markInputValid(passwordInput);
                updateLoginButton();
            }
        });
    }

    /**
     * Validates the account on focus loss and after a new country is picked, since a phone
     * number's validity depends on countryCode.
     */
    private void checkAccountInput() {
        // 获取输入的账号
        String account = accountInput.getText().toString().trim();
        // An empty account gets no error mark, and emailInvalid keeps its previous value.
        if ("".equals(account)) {
            return;
        }
        if (!isValidAccount(account)) {
            showInputError(1, getResources().getString(R.string.loginEmailInvalidTips));
            emailInvalid = true;
        } else {
            // 标识输入正确
            markInputValid(accountInput);
            emailInvalid = false;
        }
        updateLoginButton();
    }

    /**
     * Enables login only when a region id is present, the account passes as an email or as a phone
     * account for that region, and the password passes VersionUtil.isValid.
     */
    private void updateLoginButton() {
        if ("".equals(countryCode)) {
            setLoginEnabled(false);
            return;
        }


        String account = accountInput.getText().toString().trim();
        boolean isAccountValid = AccountValidator.isValidAccount(account, countryCode);
        boolean isEmailValid = StringUtil.isEmail(account);
        if (!isAccountValid && !isEmailValid) {
            setLoginEnabled(false);
            return;
        }

        String passwd = passwordInput.getText().toString().trim();
        boolean isPasswdValid = VersionUtil.isValid(passwd);
        if (!isPasswdValid) {
            setLoginEnabled(false);
            return;
        }
        setLoginEnabled(true);
    }

    /**
     * 标识输入错误
     *
     * @param flag 1 为账号，2 为密码
     */
    public void showInputError(int flag, String error) {
        // Flag 1 selects the account field and flag 2 the password field; any other flag changes
        // nothing.
        switch (flag) {
            case 1:
                accountInput.setBackground(getResources().getDrawable(
                        R.drawable.inputedit_layers_error));
                break;
            case 2:
                passwordInput.setBackground(getResources().getDrawable(
                        R.drawable.inputedit_layers_error));
                break;
        }
    }

    /**
     * 标识输入正确
     */
    public void markInputValid(CustomEditext inputView) {
        // One tipText serves both fields, so marking either field valid also hides a tip raised
        // for the other.
        tipText.setVisibility(View.INVISIBLE);
        tipText.setText("");
        inputView.setBackground(
                getResources().getDrawable(R.drawable.inputedit_layers_correct));
    }


    /**
     * Differs from showErrorTip only in the background drawable.
     */
    private void showCorrectTip(String tip) {
        tipText.setVisibility(View.VISIBLE);
        tipText.setBackground(
                getResources().getDrawable(R.drawable.text_bg_correct));
        tipText.setText(tip);
    }

    private void showErrorTip(String tip) {
        tipText.setVisibility(View.VISIBLE);
        tipText.setBackground(
                getResources().getDrawable(R.drawable.inputedit_layers_error));
        tipText.setText(tip);
    }


    private void setLoginEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
    }


    @Override
    public void showLoading() {
        super.showLoading2();
    }

    @Override
    public void hideLoading() {
        super.hideLoading2();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Sends the same trimmed values that updateLoginButton validated, together with
                // the current countryCode.
                presenter.login(accountInput.getText().toString().trim(), passwordInput.getText().toString().trim(), countryCode);
                break;
            case R.id.et_country:
                Intent intent = new Intent(this, SelectRegionActivity.class);
                // Request code 2 is matched in onActivityResult.
                startActivityForResult(intent, 2);
                break;
            case R.id.tv_forgetpsw:
                startActivity(new Intent(this, ResetPasswdActivity.class));
                break;
            case R.id.tv_createaccout:
            // Both the text link and the button open sign-up.
            case R.id.btn_signup:
                startActivity(new Intent(this, SignUpActivity.class));
                break;

        }
    }


    @Override
    public void promptCountryChoice(String account, String identity) {
        // The extras "account" and "identity" are the keys read by
        // NotVerificationAccountActivity.initData.
        Intent intent = new Intent(this, NotVerificationAccountActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("identity", identity);
        startActivity(intent);
    }

    @Override
    public void fillAccount(String account) {
        // A null or empty account clears the field.
        accountInput.setText(StringUtil.isEmpty(account) ? "" : account);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the region picker is handled; a cancelled pick leaves the
        // country unchanged.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            //获取选择的国家信息
            CountryInfo picked = (CountryInfo) data.getSerializableExtra("select_country");
            if (picked != null) {
                selectedCountry = picked;
                // Caching the pick keeps it after onResume, which runs after this method and
                // reloads the country from the cache.
                MemoryCache.getInstance().put("mcache_country", selectedCountry);
                String label = selectedCountry.getId() + " +" + selectedCountry.getCd();
                countryInput.setText(label);
                countryCode = selectedCountry.getId();
            }
            // The account is rechecked even when no country came back, so its marking follows the
            // current countryCode.
            checkAccountInput();
        }
    }

    private boolean isValidAccount(String account) {
        // Null or empty input is rejected before the library checks run.
        if (null == account || "".equals(account)) {
            return false;
        }
        if (StringUtil.isEmail(account) || AccountValidator.isValidAccount(account, this.countryCode)) {
            return true;
        }

        return false;
    }

    private boolean isValidPassword(String password) {
        if (null == password || "".equals(password)) {
            return false;
        }
        return VersionUtil.isValid(password);
    }

}
