/*
 * Posts the account, region and app language to the reset-apply endpoint and turns the reply into
 * one view action. Code "0" opens the reset screen and "507" opens the not-verified screen, while
 * other codes and network failures show an OkDialog built on the constructor's context. attachView
 * must run before requestResetPassword, because the view is used right away.
 */
package com.briririo.smarthome.business.resetpasswd;

import android.content.Context;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

// 重置输入主持器
public class ResetPasswdPresenter implements ResetPasswdContract.Presenter {
    private ResetPasswdContract.View2 view; // 视图
    private Context context; // 上下文

    public ResetPasswdPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(MvpView view) {
        // Narrows the generic MvpView with a cast, so a view that is not a View2 throws
        // ClassCastException.
        attachView((ResetPasswdContract.View2) view);
    }

    public void attachView(ResetPasswdContract.View2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Calls hideLoading before clearing the field, so a view must still be attached.
        view.hideLoading();
        this.view = null;
    }

    // 申请重置密码
    public void requestResetPassword(final String account, final String identity) {
        // Loading is shown before posting and hidden first in both callbacks;
        // CacheMode.ONLY_REMOTE keeps a cached reply from deciding the flow.
        view.showLoading();

        ((PostRequest) ViseHttp.POST("example-home-service/api/global/user/applyResetPassword")
                .addForm("account", account) // 账户
                .addForm("identity", identity) // 国家区号
                .addForm("lang", MyApplication.getLanguage()) // 语言
                .cacheMode(CacheMode.ONLY_REMOTE)) // 只从网络获取
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        view.hideLoading();
                        // Checked before the generic success test, since any code other than "0"
                        // would otherwise fall into the error branch.
                        if ("507".equals(result.getCode())) { // 未核验账户
                            view.navigateToNotVerification(account);
                        } else if (!"0".equals(result.getCode())) { // 接口返回失败
                            // 显示错误
                            new OkDialog(context, result.getMsg(),
                                    context.getString(R.string.forgetPasswdOkBtnLabel)).show();
                        } else { // 接口返回成功
                            view.navigateToReset(account);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // The library's errMsg is shown as it is in the dialog.
                        view.hideLoading();
                        // 显示错误提示，接口访问失败
                        new OkDialog(context, errMsg,
                                context.getString(R.string.forgetPasswdOkBtnLabel)).show();
                    }
                });
    }
}
