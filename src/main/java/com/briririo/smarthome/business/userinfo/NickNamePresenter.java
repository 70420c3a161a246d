/*
 * Posts a new nickname with the session token to the update-nickname endpoint under a fixed
 * request tag. On server code "0" it writes the nickname into the stored user record in both
 * caches, posts a NickNameEvent on the bus so UserInfoActivity refreshes its row, and finishes the
 * screen. Other codes appear as a toast, and transport failures appear as a dialog. detachView
 * cancels any request still running under the tag.
 */
package com.briririo.smarthome.business.userinfo;

import android.app.Activity;
import android.content.Context;

import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.framework.event.NickNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class NickNamePresenter implements UserInfoContract.NickNamePresenterContract{
    /**
     * Shared by the request and detachView so that cancelTag finds the in-flight call.
     */
    private final String requestTag = "user_change_nickname";
    private Context context;
    private UserInfoContract.NickNameViewContract view;

    public NickNamePresenter(Context context) {
        this.context = context;
    }

    public void bindView(UserInfoContract.NickNameViewContract view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        ViseHttp.cancelTag(requestTag);
    }

    public void changeNickname(String nickname) {
        PostRequest request =
        ViseHttp.POST("/api/user/updateNickname")
                .tag(requestTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("nickname", nickname)
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                // No loading indicator is shown for this request, so neither branch has one to
                // hide.
                if (!"0".equals(result.getCode())) {
                    ToastUtil.showShort(result.getMsg());
                } else {
                    // 更新本地缓存
                    SpCache cache = new SpCache(context, "sp_userinfo");
                    // Needs a user record already stored under this key. The cast result is
                    // changed, saved back, and the same object is placed in the memory cache.
                    UserInfoResult record = (UserInfoResult) cache.get("sp_value_userinfo");
                    record.setNickName(nickname);
                    cache.put("sp_value_userinfo", record);
                    MemoryCache.getInstance().put("mcache_userinfo", record);
                    NickNameEvent irbEvent = new NickNameEvent();
                    irbEvent.setNickname(nickname);
                    // Posted before the screen finishes, so UserInfoActivity, which opened this
                    // screen, updates its nickname row without reloading.
                    BusManager.getBus().post(irbEvent);
                    ((Activity) context).finish();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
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

    @Override
    public void bindView(MvpView view) {
        this.bindView((UserInfoContract.NickNameViewContract) view);
    }
}
