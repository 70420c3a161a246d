/*
 * Runs the change-password screen: three password fields are validated as the user moves focus
 * between them, and the toolbar's save label sends the trimmed texts to ChangePwPresenter, which
 * checks them again and reports failures back through showError. Each field carries an integer tag
 * that starts at 0 and becomes 1 on its first focus. That first focus only clears styling, or for
 * the new password shows the rule hint, and later focuses run the checks. Typing in a field
 * restores its normal background and hides the shared tips view, while losing focus marks an
 * invalid field's background without touching the tip text.
 */
package com.briririo.smarthome.business.userinfo;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;

public class ChangePwActivity extends BaseActivity implements UserInfoContract.ChangePwViewContract{

    private Toolbar toolbar;
    private TextView titleView;
    private TextView saveView;
    private CustomEditext oldPwInput;
    private CustomEditext newPwInput;
    private CustomEditext confirmPwInput;
    private TextView tipsView;

    /**
     * Hint text for the password rules, used both as a neutral hint and as the error message when
     * a password fails VersionUtil.isValidPassword.
     */
    private String correctTip;
    private String mismatchTip;

    private ChangePwPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        saveView = findView(R.id.tv_toolbar_right_content);

        oldPwInput = findView(R.id.et_oldpasswd);
        // Tags start at 0 and must be set before any focus event, because the focus watchers unbox
        // getTag() with an (int) cast, which would throw on a null tag.
        oldPwInput.setTag(0);
        newPwInput = findView(R.id.et_passwd);
        newPwInput.setTag(0);
        confirmPwInput = findView(R.id.et_repasswd);
        confirmPwInput.setTag(0);
        tipsView = findView(R.id.tv_message_tips);
        correctTip = this.getResources().getString(R.string.signUpPasswdCorrectTips);
        mismatchTip = this.getResources().getString(R.string.signUpPasswordMismatchTips);

        toolbar.setTitle("");
        titleView.setText(this.getString(R.string.userInfoChangePasswdTitle));
        saveView.setText(this.getString(R.string.userInfoChangeNicknameSaveLabel));

        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        // Routes taps on the save label through the base debounced click handling to onViewClick.
        setDebounceClick(saveView);
        oldPwInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View view) {
                // First focus (tag 0) flips the tag to 1 and only clears styling, so an untouched
                // field is not flagged. Every later focus rechecks the current text and marks it
                // as position 1 if invalid.
                int tag = (int) view.getTag();
                if (tag == 0) {
                    view.setTag(1);
                    resetInputStyle(oldPwInput);
                    return;
                } else {
                    resetInputStyle(oldPwInput);
                    String text = oldPwInput.getText().toString().trim();
                    if (!VersionUtil.isValidPassword(text)) {
                        showError(1, correctTip);
                    }
                }
            }

            @Override
            public void onFocusLost(View view) {
                String text = oldPwInput.getText().toString().trim();
                // Only the background changes here. The tip text keeps whatever the last focus or
                // edit left, so leaving a field does not replace the message.
                if (StringUtil.isEmpty(text) || !VersionUtil.isValidPassword(text)) {
                    oldPwInput.setBackground(ChangePwActivity.this.getResources().getDrawable(R.drawable.inputedit_layers_error));
                }
            }
        });
        oldPwInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View view) {
                // Any edit clears this field's error look and hides the shared tip, even if the
                // tip was about another field.
                resetInputStyle(oldPwInput);
            }
        });

        newPwInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View view) {
                int tag = (int) view.getTag();
                // Unlike the other two fields, the first focus of the new-password field shows the
                // rule hint in the correct style instead of clearing the tip.
                if (tag == 0) {
                    view.setTag(1);
                    showCorrectTip(correctTip);
                    return;
                } else {
                    resetInputStyle(newPwInput);
                    String text = newPwInput.getText().toString().trim();
                    if (!VersionUtil.isValidPassword(text)) {
                        showError(2, correctTip);
                    }
                }
            }

            @Override
            public void onFocusLost(View view) {
                String text = newPwInput.getText().toString().trim();
                if (StringUtil.isEmpty(text) || !VersionUtil.isValidPassword(text)) {
                    newPwInput.setBackground(ChangePwActivity.this.getResources().getDrawable(R.drawable.inputedit_layers_error));
                }
            }
        });
        newPwInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View view) {
                resetInputStyle(newPwInput);
            }
        });

        confirmPwInput.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
            @Override
            public void onFocusGained(View view) {
                int tag = (int) view.getTag();
                if (tag == 0) {
                    view.setTag(1);
                    resetInputStyle(confirmPwInput);
                    return;
                } else {
                    // The confirmation is compared with the new-password field as it is now,
                    // trimmed. An empty confirmation counts as a mismatch even when the new
                    // password is empty too.
                    String pw = newPwInput.getText().toString().trim();
                    String repw = confirmPwInput.getText().toString().trim();
                    if (StringUtil.isEmpty(repw) || !repw.equals(pw)) {
                        showError(3, mismatchTip);
                    }
                }
            }

            @Override
            public void onFocusLost(View view) {
                String repw = confirmPwInput.getText().toString().trim();
                String pw = newPwInput.getText().toString().trim();
                if (StringUtil.isEmpty(repw) || !repw.equals(pw)) {
                    confirmPwInput.setBackground(ChangePwActivity.this.getResources().getDrawable(R.drawable.inputedit_layers_error));
                }
            }
        });
        confirmPwInput.setTextWatcher(new CustomEditext.TextChangeWatcher() {
            @Override
            public void onTextChanged(Editable s, View view) {
                resetInputStyle(confirmPwInput);
            }
        });
    }

    @Override
    protected void initData() {
        // The presenter keeps this activity both as its Context, for resources, dialogs and
        // finish, and as its bound view. It must be bound before the save label can call
        // changePassword.
        presenter = new ChangePwPresenter(this);
        presenter.bindView(this);
    }

    @Override
    protected void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_toolbar_right_content) {
            // All three texts are trimmed here and the presenter runs the full validation, so a
            // user who never moved focus still gets the same checks on save.
            String oldPassword = oldPwInput.getText().toString().trim();
            String pw = newPwInput.getText().toString().trim();
            String rePw = confirmPwInput.getText().toString().trim();
            presenter.changePassword(oldPassword, pw, rePw);
        }
    }

    @Override
    public void showError(int position, String tip) {
        tipsView.setVisibility(View.VISIBLE);
        tipsView.setText(tip);
        tipsView.setBackground(getResources().getDrawable(R.drawable.text_bg_error));
        switch (position) {
            case 1:
                oldPwInput.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                break;
            case 2:
                newPwInput.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
                break;
            case 3:
                confirmPwInput.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_error));
        }
    }

    private void showCorrectTip(String tip) {
        tipsView.setVisibility(View.VISIBLE);
        tipsView.setText(tip);
        tipsView.setBackground(getResources().getDrawable(R.drawable.text_bg_correct));
    }

    public void resetInputStyle(EditText editText) {
        // INVISIBLE rather than GONE keeps the tip's space in the layout, so the fields do not
        // shift when a message appears or disappears.
        tipsView.setVisibility(View.INVISIBLE);
        tipsView.setText("");
        editText.setBackground(getResources().getDrawable(R.drawable.inputedit_layers_correct));
    }

    @Override
    public void showLoading() {
        // Both loading methods map the contract onto BaseActivity's showLoading2 and hideLoading2.
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }
}
