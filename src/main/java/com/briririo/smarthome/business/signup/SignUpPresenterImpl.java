/*
 * Checks the sign-up form, sends the registration request and then routes the user according to
 * the server's answer. The view must be given first through setView or attachView. The context
 * must be the SignUpActivity, because a successful reply casts it to start the next screen and
 * close the form. The password is sent, and passed on to later screens, only after
 * PasswordEncryptor.encrypt.
 */
package com.briririo.smarthome.business.signup;

import android.content.Context;
import android.content.Intent;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.signup.SignUpContract.SignUpPresenter;
import com.briririo.smarthome.business.signup.SignUpContract.SignUpView;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class SignUpPresenterImpl implements SignUpPresenter {

    private SignUpView view;
    private Context context;

    @Override
    public void attachView(MvpView mvpView) {
        setView((SignUpView) mvpView);
    }

    public SignUpPresenterImpl(Context context) {
        this.context = context;
    }

    public void submitSignUp(final String account, final String password, String repassword, final String nickname, final String identity) {

        // Local checks run before any network call and stop at the first failure: an empty
        // nickname, then a password rejected by VersionUtil.isValidPassword, then a mismatch with
        // the confirmation. The account itself is not checked here.
        if (StringUtil.isEmpty(nickname)) {
            view.showError(1, context.getResources().getString(R.string.signUpNicknameErrorTips));
            return;
        }

        if (!VersionUtil.isValidPassword(password)) {
            view.showError(4, context.getResources().getString(R.string.signUpPasswordFormatErrorTips));
            return;
        }

        if (!password.equals(repassword)) {
            view.showError(4, context.getResources().getString(R.string.signUpPasswordMismatchTips));
            return;
        }
        view.showLoading();

        ViseLog.e("注册请求");
        ((PostRequest) ViseHttp.POST("briririo-smart-global/api/global/user/applyRegister")
                .addForm("account", account)
                .addForm("password", PasswordEncryptor.encrypt(password))
                .addForm("nickname", nickname)
                .addForm("identity", identity)
                .addForm("lang", MyApplication.getLanguage())
                .cacheMode(CacheMode.ONLY_REMOTE))
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        view.hideLoading();
                        // Code "507" hands the data to navigateToVerification, and code "0" opens
                        // AccountCreatedActivity. Any other code shows the server's message on the
                        // account field.
                        if ("507".equals(result.getCode())) {
                            view.navigateToVerification(account,identity,PasswordEncryptor.encrypt(password),nickname);
                        } else if ("0".equals(result.getCode())) {
                            // These extra keys must match the ones AccountCreatedActivity.initData
                            // reads.
                            Intent intent = new Intent(context, AccountCreatedActivity.class);
                            intent.putExtra("extra_email", account);
                            intent.putExtra("extra_passwd", PasswordEncryptor.encrypt(password));
                            intent.putExtra("extra_nickname", nickname);
                            intent.putExtra("extra_identity", identity);
                            ((SignUpActivity)context).startActivity(intent);
                            ((SignUpActivity)context).finish();
                        }else {
                            view.showError(2, result.getMsg());
                            ViseLog.e(result.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        // A transport failure is shown in a dialog with the failure message
                        // instead of on a field.
                        OkDialog dialog = new OkDialog(context, errMsg, context.getString(R.string.signUpOkLabel));
                        dialog.show();
                    }
                });
    }

    public void setView(SignUpView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // The indicator is hidden before the view reference is cleared, because afterwards no view
        // is left to hide it on.
        view.hideLoading();
        view = null;
    }
}
