/*
 * Drives the verification-code step of sign-up: it asks the server to resend a code, and it
 * submits the typed code to finish registration, reporting back to an AccountCreateView. setView
 * or attachView must run before either request, because both requests call the view at once and
 * again in their callbacks. Each request carries a tag, so detachView or a newer request of the
 * same kind can cancel one still in flight. Loading is shown when a request is sent and hidden on
 * every outcome.
 */
package com.briririo.smarthome.business.signup;

import android.content.Context;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.signup.SignUpContract.AccountCreatePresenter;
import com.briririo.smarthome.business.signup.SignUpContract.AccountCreateView;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.vise.log.ViseLog;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class AccountCreatePresenterImpl implements AccountCreatePresenter {

    private AccountCreateView view;
    private Context context;

    @Override
    public void attachView(MvpView mvpView) {
        setView((AccountCreateView) mvpView);
    }

    public AccountCreatePresenterImpl(Context context) {
        this.context = context;
    }

    public void setView(AccountCreateView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Cancels any resend or submit request still in flight, using the tags set when each was
        // sent.
        ViseHttp.cancelTag("req_tag_resend_authcode");
        ViseHttp.cancelTag("req_tag_submit");
    }

    public void resendAuthCode(String account, String identity) {
        view.showLoading();
        // Cancelling an earlier resend first means repeated taps leave only the newest request
        // running.
        ViseHttp.cancelTag("req_tag_resend_authcode");
        ((PostRequest) ViseHttp.POST("briririo-smart-global/api/global/user/resendAuthcode")
                .tag("req_tag_resend_authcode")
                .addForm("account", account)
                .addForm("identity", identity)
                .cacheMode(CacheMode.ONLY_REMOTE))
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        view.hideLoading();
                        // Only code "0" starts the view's countdown; any other code is logged and
                        // nothing else changes on screen.
                        if ("0".equals(result.getCode())) {
                            view.startCountDown();
                        } else {
                            ViseLog.e(result);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        ViseLog.e(errMsg);
                    }
                });
    }

    public void submitRegister(final String account, final String password, final String nickname, final String identity, String authCode) {
        view.showLoading();

        // A pending resend is cancelled so that its reply cannot start a countdown after the final
        // submit, and this request is tagged req_tag_submit for detachView.
        ViseHttp.cancelTag("req_tag_resend_authcode");
        ViseHttp.POST("briririo-smart-global/api/global/user/checkRegister").tag("req_tag_submit")
                .addForm("account", account)
                .addForm("password", password)
                .addForm("nickname", nickname)
                .addForm("identity", identity)
                .addForm("authcode", authCode)
                .request(new ACallback<BaseResult<String>>() {
                    @Override
                    public void onSuccess(BaseResult<String> result) {
                        view.hideLoading();
                        // Code "0" leads to the success dialog and any other code shows the
                        // server's message in an error dialog; a network failure below shows
                        // errMsg in the same way.
                        if ("0".equals(result.getCode())) {
                            view.showSuccessDialog(result.getMsg());
                        } else {
                            view.showErrorDialog(result.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideLoading();
                        view.showErrorDialog(errMsg);

                    }
                });
    }
}
