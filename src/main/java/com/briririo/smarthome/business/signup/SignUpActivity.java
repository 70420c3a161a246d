/*
 * Sign-up form that collects a region, an account (an e-mail address or a phone number), a
 * nickname, a password and its confirmation, and checks them live as focus and text change. Each
 * validated field keeps a tag of 0 until its first focus; that first focus only clears styling,
 * and later focus changes show a tip and a red or green background. Most handlers end in
 * updateSignUpButton, which enables the button only when every check passes. A click hands the
 * trimmed values and countryCode to SignUpPresenterImpl, which replies through showError or
 * navigateToVerification. The region is picked in SelectRegionActivity and kept in MemoryCache.
 */
package com.briririo.smarthome.business.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.business.login.NotVerificationAccountActivity;
import com.briririo.smarthome.business.login.SelectRegionActivity;
import com.briririo.smarthome.business.login.bean.CountryInfo;
import com.briririo.smarthome.business.signup.SignUpContract.SignUpView;
import com.briririo.smarthome.framework.util.AccountValidator;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SignUpActivity extends BaseActivity implements SignUpView {

    private Button signUpButton;
    private TextView loginLinkText;
    private TextView tipsText;
    private SignUpPresenterImpl presenter;

    private CustomEditext countryField;
    private CustomEditext emailField;
    private CustomEditext nicknameField;
    private CustomEditext passwordField;
    private CustomEditext repasswordField;
    private TextView termsText;

    /**
     * This is set only from the cache or from a region picked in SelectRegionActivity, and it
     * stays null when the region came from the device locale.
     */
    private CountryInfo selectedCountry;
    /**
     * Region ID used for phone-number checks and sent as the identity. It is taken from the locale
     * when nothing is cached, and Locale.getCountry() can return an empty string, which the
     * methods below treat as no region.
     */
    private String countryCode;
    private String nicknameErrorTip;
    private String emailFormatTip;
    private String passwordTip;
    private String passwordMismatchTip;
    private String emailOnlyFormatTip;
    /**
     * True when countryCode is in emailOnlyCountries. It is set in onResume and changes only the
     * hint and the error wording, not what the checks accept.
     */
    private boolean emailOnlyMode = false;
    // Regions in which the account field asks for an e-mail address only
    private List<String> emailOnlyCountries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
    }

    @Override
    protected void initToolbar() {
        countryField = (CustomEditext) findView(R.id.et_country);
        // Tag 0 marks a field that has not been focused yet
        emailField = (CustomEditext) findView(R.id.et_email);
        emailField.setTag(0);

        nicknameField = (CustomEditext) findView(R.id.et_nickname);
        nicknameField.setTag(0);

        passwordField = (CustomEditext) findView(R.id.et_passwd);
        passwordField.setTag(0);

        repasswordField = (CustomEditext) findView(R.id.et_repasswd);
        repasswordField.setTag(0);

        signUpButton = (Button) findView(R.id.btn_signup);
        loginLinkText = (TextView) findView(R.id.tv_Login);
        termsText = (TextView) findView(R.id.tv_terms);
        tipsText = (TextView) findView(R.id.tv_message_tips);
        // The button starts disabled, and only updateSignUpButton enables it.
        signUpButton.setEnabled(false);
    }

    @Override
    protected void initViews() {
        setDebounceClick(countryField);
        setDebounceClick(loginLinkText);
        setDebounceClick(signUpButton);
        // The tip strings are loaded here because the focus handlers below read them.
        nicknameErrorTip = getResources().getString(R.string.signUpNicknameErrorTips);
        emailFormatTip = getResources().getString(R.string.signUpEmailFormatTips);
        passwordTip = getResources().getString(R.string.signUpPasswdCorrectTips);
        passwordMismatchTip = getResources().getString(R.string.signUpPasswordMismatchTips);
        emailOnlyFormatTip = getResources().getString(R.string.signUpEmailOnlyFormatErrorTips);

        nicknameField.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View view) {
                // The first focus (tag 0) moves the tag to 1 and only clears the styling, so an
                // untouched field is not flagged. From the second focus on, an empty nickname
                // shows its tip and a red background.
                int status = (int) view.getTag();
                if (status == 0) {
                    view.setTag(1);
                    markFieldValid(nicknameField);
                } else {
                    markFieldValid(nicknameField);
                    if (StringUtil.isEmpty(nicknameField.getText().toString().trim())) {
                        showError(1, nicknameErrorTip);
                    }
                    updateSignUpButton();
                }

            }

            @Override
            public void onFocusLost(View view) {
                // Leaving the field empty turns it red without a tip; the tip appears on the next
                // focus.
                if (StringUtil.isEmpty(nicknameField.getText().toString().trim())) {
                    nicknameField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                }
                updateSignUpButton();
            }
        });

        nicknameField.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s, View view) {
                // Any edit clears the error state at once, and the button state is then
                // recomputed.
                markFieldValid(nicknameField);
                updateSignUpButton();
            }
        });

        emailField.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {

            @Override
            public void onFocusGained(View view) {
                // The format check below needs selectedCountry.getId(), so with a locale-derived
                // region this handler does nothing and only onFocusLost validates the field.
                if (selectedCountry == null) {
                    return;
                }

                int status = (int) view.getTag();
                if (status == 0) {
                    view.setTag(1);
                    markFieldValid(emailField);
                } else {
                    markFieldValid(emailField);
                    String email = emailField.getText().toString().trim();
                    if (StringUtil.isEmpty(email)) {
                        if (emailOnlyMode) {
                            showError(2, emailOnlyFormatTip);
                        } else {
                            showError(2, emailFormatTip);
                        }
                    } else {
                        // A value passes if it is an e-mail address or a phone number for the
                        // selected region, in either mode; only the tip wording depends on
                        // emailOnlyMode. For example, "12ab" fails both checks and shows the
                        // current mode's tip.
                        if (!StringUtil.isEmail(email) && !AccountValidator.isPhoneNumber(email, selectedCountry.getId())) {
                            if (emailOnlyMode) {
                                showError(2, emailOnlyFormatTip);
                            } else {
                                showError(2, emailFormatTip);
                            }
                        }
                    }
                    updateSignUpButton();
                }


            }

            @Override
            public void onFocusLost(View view) {
                // Leaving the field colours it by the same rule, but using countryCode, so it also
                // works when selectedCountry is null.
                validateEmailField();
            }
        });

        emailField.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s, View view) {
                markFieldValid(emailField);
                updateSignUpButton();
            }
        });

        passwordField.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View view) {
                int status = (int) view.getTag();
                if (status == 0) {
                    view.setTag(1);
                    // The first focus on the password shows the password rules as a neutral tip
                    // instead of an error.
                    showCorrectTip(passwordTip);
                } else {
                    markFieldValid(passwordField);
                    String password = passwordField.getText().toString().trim();

                    // Later focuses flag a password that VersionUtil.isValidPassword rejects,
                    // using the same rules text as the error message.
                    if (!VersionUtil.isValidPassword(password)) {
                        showError(3, passwordTip);
                    }
                updateSignUpButton();
                }

            }

            @Override
            public void onFocusLost(View view) {

                String password = passwordField.getText().toString().trim();
                // An empty or rejected password turns red when focus leaves the field; a valid
                // password keeps its current background.
                if (StringUtil.isEmpty(password) || !VersionUtil.isValidPassword(password)) {
                    passwordField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                }
                updateSignUpButton();
            }
        });


        passwordField.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s, View view) {
                markFieldValid(passwordField);
                updateSignUpButton();
            }
        });

        repasswordField.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {

            @Override
            public void onFocusGained(View view) {
                int status = (int) view.getTag();
                if (status == 0) {
                    view.setTag(1);
                    markFieldValid(repasswordField);
                } else {
                    String password = passwordField.getText().toString().trim();
                    String repassword = repasswordField.getText().toString().trim();

                    // The confirmation is compared with the trimmed password, and an empty or
                    // different confirmation shows the mismatch tip.
                    if (StringUtil.isEmpty(repassword) || !repassword.equals(password)) {
                        showError(4, passwordMismatchTip);
                    }
                    updateSignUpButton();
                }
            }

            @Override
            public void onFocusLost(View view) {

                String repassword = repasswordField.getText().toString().trim();
                if (StringUtil.isEmpty(repassword) || !repassword.equals(passwordField.getText().toString().trim())) {
                    repasswordField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                }
                updateSignUpButton();
            }
        });

        repasswordField.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s, View view) {
                markFieldValid(repasswordField);
                updateSignUpButton();
            }
        });
    }

    /**
     * Colours the account field green when its trimmed text is an e-mail address or a phone number
     * for countryCode and red otherwise, then recomputes the button. With an empty countryCode it
     * returns at once, and the field and the button stay unchanged.
     */
    private void validateEmailField() {
        if ("".equals(countryCode)) {
            return;
        }
        String email = emailField.getText().toString().trim();
        if (StringUtil.isEmpty(email)) {
            emailField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
        } else {
            if (StringUtil.isEmail(email) || AccountValidator.isPhoneNumber(email, countryCode)) {
                emailField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
            } else {
                emailField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
            }
        }
        updateSignUpButton();
    }

    @Override
    protected void initData() {
        presenter = new SignUpPresenterImpl(this);
        presenter.setView(this);
        String tips;
        if ("de".equals(Locale.getDefault().getLanguage())) {
            // A German device language links the policy label to the German page and any other
            // language to the English one; the label text itself comes from resources.
            tips = "<font color='#3399ff'><a href='https://www.vendor.example/de/datenschutz.html' style='text-decoration:none; color:#3399ff'> <b>" + getResources().getString(R.string.signUpPolicyLabel) + "</b></a></font>";
        } else {
            tips = "<font color='#3399ff'><a href='https://www.vendor.example/en/privacy-policy.html' style='text-decoration:none; color:#3399ff'> <b>" + getResources().getString(R.string.signUpPolicyLabel) + "</b></a></font>";
        }
        // The link markup fills the first placeholder of the service text and an empty string
        // fills the second. LinkMovementMethod makes the link in the Html-parsed text respond to
        // taps.
        String service = getResources().getString(R.string.signUpServiceLabelTips, tips, "");
        termsText.setText(Html.fromHtml(service));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // A region cached earlier is used first; otherwise the locale's country and its calling
        // code fill the field, so a country DE with calling code 49 shows "DE +49".
        selectedCountry = getCachedCountry();
        if (selectedCountry == null) {
            countryCode = Locale.getDefault().getCountry();
            int cd = AccountValidator.getCallingCode(countryCode);
            String country = countryCode + " +" + cd;
            countryField.setText(country);
        } else {
            String country = selectedCountry.getId() + " +" + selectedCountry.getCd();
            countryField.setText(country);
            countryCode = selectedCountry.getId();
        }

        // These region IDs are compared with countryCode in onResume to choose the e-mail-only
        // hint and wording.
        emailOnlyCountries.add("US");
        emailOnlyCountries.add("CA");
        emailOnlyCountries.add("FR");
        emailOnlyCountries.add("GB");
        emailOnlyCountries.add("DE");
        emailOnlyCountries.add("IT");
        emailOnlyCountries.add("ES");
    }

    /**
     * Returns the CountryInfo stored under mcache_country, which onActivityResult writes after a
     * region is picked.
     */
    public CountryInfo getCachedCountry() {
        return MemoryCache.getInstance().get("mcache_country", CountryInfo.class);
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tv_Login: {
                finish();
                break;
            }
            case R.id.et_country: {
                // Request code 0x2 is the one matched in onActivityResult.
                startActivityForResult(new Intent(this, SelectRegionActivity.class), 0x2);
                break;
            }
            case R.id.btn_signup: {
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                String repassword = repasswordField.getText().toString().trim();
                String nickname = nicknameField.getText().toString().trim();
                ViseLog.e("点击注册");
                // The presenter checks the nickname, the password rules and that both passwords
                // match before sending, and countryCode is sent as the identity.
                presenter.submitSignUp(email, password, repassword, nickname, countryCode);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void showError(int i, String msg) {
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(msg);
        tipsText.setBackground(getResources().getDrawable(R.drawable.text_bg_error));

        switch (i) {
            case 1: {
                nicknameField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                break;
            }
            case 2: {
                emailField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                break;
            }
            case 3: {
                passwordField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                break;
            }
            case 4: {
                repasswordField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                break;
            }
            default:
                break;
        }
    }

    private void updateSignUpButton() {
        // With an empty countryCode the method returns without touching the button, which keeps
        // its previous state.
        if ("".equals(countryCode)) {
            return;
        }
        String nickname = nicknameField.getText().toString().trim();

        // Checks run in form order, and the first failure disables the button: a non-empty
        // nickname, an account that is an e-mail address or a phone number, a password accepted by
        // isValidPassword, and a non-empty confirmation. This method does not check whether the
        // two passwords match.
        if (StringUtil.isEmpty(nickname)) {
            signUpButton.setEnabled(false);
            return;
        }

        String email = emailField.getText().toString().trim();
        if (!StringUtil.isEmail(email) && !AccountValidator.isPhoneNumber(email, countryCode)) {
            signUpButton.setEnabled(false);
            return;
        }

        String pwd = passwordField.getText().toString().trim();
        if (!VersionUtil.isValidPassword(pwd)) {
            signUpButton.setEnabled(false);
            return;
        }

        String repwd = repasswordField.getText().toString().trim();
        if (StringUtil.isEmpty(repwd)) {
            signUpButton.setEnabled(false);
            return;
        }

        // Once every check passes, all four fields are painted green, which also clears any red
        // left from an earlier focus change.
        nicknameField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
        repasswordField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
        passwordField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
        emailField.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
        signUpButton.setEnabled(true);
    }

    /**
     * Uses the same tip line as showError but with the neutral style; it is used for the password
     * rules.
     */
    private void showCorrectTip(String msg) {
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(msg);
        tipsText.setBackground(getResources().getDrawable(R.drawable.text_bg_correct));
    }


    public void markFieldValid(EditText field) {
        // INVISIBLE hides the tip but keeps its space in the layout, so the fields below do not
        // shift.
        tipsText.setVisibility(View.INVISIBLE);
        tipsText.setText("");
        field.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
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
    public void navigateToVerification(String account, String identity, String password, String nickname) {
        // The extras carry the account data to the next screen, and finish closes the form so that
        // Back does not return to it.
        Intent intent = new Intent(this, NotVerificationAccountActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("identity", identity);
        intent.putExtra("password", password);
        intent.putExtra("nickname", nickname);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, including right after onActivityResult, so a
        // newly picked region switches the hint and the wording at once.
        if (emailOnlyCountries.contains(countryCode)) {
            emailOnlyMode = true;
            emailField.setHint(getString(R.string.signUpEmailOnlyHintLabel));
        } else {
            emailOnlyMode = false;
            emailField.setHint(getString(R.string.signUpEmailHint));
        }
        // A focused account field with an invalid value gets its tip again in the current mode's wording.
        if (emailField.hasFocus() && !StringUtil.isEmail(emailField.getText().toString().trim())
                && !AccountValidator.isPhoneNumber(emailField.getText().toString().trim(), countryCode)) {
            if (emailOnlyMode) {
                showError(2, emailOnlyFormatTip);
            } else {
                showError(2, emailFormatTip);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with request code 0x2 is handled. The region is shown, cached for
        // getCachedCountry and becomes countryCode.
        if (requestCode == 0x2 && resultCode == Activity.RESULT_OK) {
            CountryInfo picked = (CountryInfo) data.getSerializableExtra("select_country");
            if (picked != null) {
                selectedCountry = picked;
                String countryText = selectedCountry.getId() + " +" + selectedCountry.getCd();
                countryField.setText(countryText);
                MemoryCache.getInstance().put("mcache_country", selectedCountry);
                countryCode = selectedCountry.getId();
            }
            // The account field is checked again against the region, even when no region came
            // back.
            validateEmailField();
        }
    }
}
