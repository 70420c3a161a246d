/*
 * Checks the three password texts and, if they pass, posts the old and new passwords, each passed
 * through PasswordEncryptor.encrypt, with the session token to the update-password endpoint. A
 * server code of "0" means success: the stored user record gets the new encrypted password in both
 * the preference cache and the memory cache, and the screen closes. Any other code, or a transport
 * failure, is shown in a dialog. bindView must run before changePassword, because every outcome
 * goes through the bound view.
 */
package com.briririo.smarthome.business.userinfo;

import android.app.Activity;
import android.content.Context;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class ChangePwPresenter implements UserInfoContract.ChangePwPresenterContract{

    private Context context;
    private UserInfoContract.ChangePwViewContract view;

    public ChangePwPresenter(Context context) {
        this.context = context;
    }

    public void changePassword(String oldPassword, String password, String rePassword) {
        // Checks run in field order and stop at the first failure, whose position number matches
        // ChangePwActivity.showError. For example, a valid old password with an invalid new one
        // yields showError(2, ...) and no request. The confirmation is compared exactly and is not
        // trimmed here, since the activity already trimmed all three texts.
        if (!VersionUtil.isValidPassword(oldPassword)) {
            view.showError(1, context.getResources().getString(R.string.signUpPasswordFormatErrorTips));
            return;
        }
        if (!VersionUtil.isValidPassword(password)) {
            view.showError(2, context.getResources().getString(R.string.signUpPasswordFormatErrorTips));
            return;
        }
        if (!password.equals(rePassword)) {
            view.showError(3, context.getResources().getString(R.string.signUpPasswordMismatchTips));
            return;
        }
        view.showLoading();
        PostRequest request =
                ViseHttp.POST("/api/user/updatePassword")
                        .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                        .addParam("password", PasswordEncryptor.encrypt(oldPassword))
                        .addParam("newPassword", PasswordEncryptor.encrypt(password))
                        .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                view.hideLoading();
                if (!"0".equals(result.getCode())) {
                    final OkDialog dialog = new OkDialog(context, result.getMsg(), context.getString(R.string.commonOkBtnLabel));
                    dialog.setListener(new OkDialog.OkDialogListener() {
                        @Override
                        public void onButtonClick(int index) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // 更新本地缓存
                    SpCache cache = new SpCache(context, "sp_userinfo");
                    // Needs a user record already stored under this key, or the cast and
                    // setPassword fail. The same object is written back and mirrored into the
                    // memory cache, and closing afterwards relies on the constructor's Context
                    // being the activity itself.
                    UserInfoResult record = (UserInfoResult) cache.get("sp_value_userinfo");
                    record.setPassword(PasswordEncryptor.encrypt(password));
                    cache.put("sp_value_userinfo", record);
                    MemoryCache.getInstance().put("mcache_userinfo", record);
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                view.hideLoading();
                // Transport errors show errMsg as given, in a dialog the user closes with its
                // single button.
                final OkDialog dialog = new OkDialog(context, errMsg, context.getString(R.string.commonOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int index) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Overloaded with the MvpView version below, which casts and forwards here. Passing a view of
     * another type fails that cast.
     */
    public void bindView(UserInfoContract.ChangePwViewContract view) {
        this.view = view;
    }

    @Override
    public void detachView() {

    }

    @Override
    public void bindView(MvpView view) {
        this.bindView((UserInfoContract.ChangePwViewContract) view);
    }
}
