/*
 * Validates and posts user feedback to the server, drives a loading indicator on the attached
 * view, and reports each outcome in an OkDialog. The context and clear hook come from the
 * constructor. The view is set separately through attachView, which must happen before submit. One
 * request tag ties the POST to detachView, which cancels it, hides loading and drops the view.
 */
package com.briririo.smarthome.business.workbench.feedback;

import android.content.Context;
import android.os.Build;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

public class FeedBackPresenter implements FeedBackContract.FeedBackPresenterContract {
    /**
     * Tag shared by the POST and detachView so a pending request can be cancelled.
     */
    private final String requestTag = "feed_back_save";
    private FeedBackContract.FeedBackView view;
    private FeedBackContract.FeedBackClearable clearView;
    private Context context;

    public FeedBackPresenter(Context context, FeedBackContract.FeedBackClearable clearView) {
        this.context = context;
        this.clearView = clearView;
    }

    @Override
    public void attachView(MvpView mvpView) {
        setView((FeedBackContract.FeedBackView) mvpView);
    }

    public void setView(FeedBackContract.FeedBackView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        ViseHttp.cancelTag(requestTag);
        view.hideLoading();
        view = null;
    }

    public void submit(String mail, String content) {

        // The contact is checked first, so with both fields empty only the contact prompt appears;
        // no request is sent until both are non-empty.
        if (StringUtil.isEmpty(mail)) {
            OkDialog dialog = new OkDialog(context, context.getString(R.string.feedBackContactTips),
                    context.getString(R.string.feedBackOkLabel));
            dialog.show();
            return;
        }

        if (StringUtil.isEmpty(content)) {
            OkDialog dialog = new OkDialog(context, context.getString(R.string.feedBackIssuesTips),
                    context.getString(R.string.feedBackOkLabel));
            dialog.show();
            return;
        }

        // Loading is shown only after validation passes, so the early returns never leave an
        // indicator to hide.
        view.showLoading();
        String token = (String) MemoryCache.getInstance().get("mcache_token");
        // The cached token goes through addParam, separate from the form fields. ONLY_REMOTE means
        // the library does not answer from its cache, so each submit reaches the server.
        ViseHttp.POST("/api/feedback/save")
                .tag(requestTag)
                .addParam("token", token)
                .addForm("contact", mail)
                .addForm("feedback", content)
                .addForm("appId", "smart")
                .addForm("appVersion", VersionUtil.getVersionName(context))
                .addForm("mobileType", "2")
                .addForm("mobileModelType", Build.BRAND + Build.MODEL)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // A network or transport failure hides loading and shows the library's
                        // error message.
                        view.hideLoading();
                        OkDialog okDialog = new OkDialog(context, errMsg,
                                context.getString(R.string.commonOkBtnLabel));
                        okDialog.show();
                    }
                });
    }

    /**
     * A code of "0" counts as success; any other code shows the server message and keeps the typed
     * text. Both paths hide loading first.
     */
    private void handleResult(BaseResult baseResult) {
        view.hideLoading();

        if (!"0".equals(baseResult.getCode())) {
            OkDialog okDialog = new OkDialog(context, baseResult.getMsg(),
                    context.getString(R.string.commonOkBtnLabel));
            okDialog.show();
            return;
        }

        //清空内容编辑框
        clearView.clearContent();

        // On success the server's message is still shown, after the content box has been cleared.
        OkDialog okDialog = new OkDialog(context, baseResult.getMsg(),
                context.getString(R.string.commonOkBtnLabel));
        okDialog.show();
    }
}
