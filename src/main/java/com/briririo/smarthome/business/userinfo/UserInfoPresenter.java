/*
 * Backs the user-info screen: loadCountry reads a localized country name from preferences, and
 * logout posts the session token to the logout endpoint. On success, logout disconnects each local
 * device connection, keeps the stored country id and code in the memory cache, and hands control
 * to the view's onTokenExpired. The callbacks check the bound view because detachView clears it
 * when the screen is destroyed.
 */
package com.briririo.smarthome.business.userinfo;

import android.content.Context;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.login.bean.CountryInfo;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class UserInfoPresenter implements UserInfoContract.UserInfoPresenterContract{

    private Context context;
    private UserInfoContract.UserInfoViewContract view;

    public UserInfoPresenter(Context context) {
        this.context = context;
    }

    @Override
    public void loadCountry() {
        SpCache cache = new SpCache(context, "sp_userinfo_account");
        String countryName = "";
        // Only zh_CN and en_US have stored names; any other language shows an empty country.
        if ("zh_CN".equals(MyApplication.getLanguage())) {
            countryName = cache.get("sp_vlaue__countryzh_name", "");
        } else if ("en_US".equals(MyApplication.getLanguage())) {
            countryName = cache.get("sp_vlaue__countryen_name", "");
        }
        view.showCountry(countryName);
    }

    @Override
    public void logout() {
        view.showLoading();
        PostRequest  request = ViseHttp.POST("/api/user/logout")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addForm("appId", "smart")
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult result) {
                // The screen may have been destroyed while the request ran. In that case
                // detachView has already cleared the view, and the result is dropped.
                if (view == null) {
                    return;
                }
                if (!"0".equals(result.getCode())) {
                    view.hideLoading();
                    ToastUtil.showShort(result.getMsg());
                } else {

                    // 断开视频连接
                    for (DeviceConnection connection: DeviceManager.localDevices) {
                        connection.disconnect();
                    }

                    // 保留国家信息
                    SpCache cache2 = new SpCache(context, "sp_userinfo_account");
                    String ems = cache2.get("sp_vlaue_countryid", "");
                    String dispatchUrl = cache2.get("sp_vlaue_countrycode", "");
                    CountryInfo countryInfo = null;
                    // A CountryInfo is built only when both stored values are non-empty. Otherwise
                    // null is put under the memory-cache key.
                    if (!"".equals(ems) && !"".equals(dispatchUrl)) {
                        countryInfo = new CountryInfo();
                        countryInfo.setId(ems);
                        countryInfo.setCd(dispatchUrl);
                    }
                    MemoryCache.getInstance().put("mcache_country", countryInfo);

                    view.hideLoading();

                    resetCountryCache();

                    view.onTokenExpired();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // These two library error strings are replaced with the no-network message; any
                // other message is shown as given.
                if ("UNKNOWN".equals(errMsg) || "TIMEOUT_ERROR".equals(errMsg)) {
                    errMsg = context.getString(R.string.commonNoNetworkTips);
                }
                if (view != null) {
                    view.hideLoading();
                }
                ToastUtil.showShort(errMsg);
            }
        });

    }

    private void resetCountryCache() {
    }

    @Override
    public void bindView(UserInfoContract.UserInfoViewContract view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Requires a bound view. hideLoading runs first, then the reference is cleared so later
        // callbacks skip the view.
        view.hideLoading();
        view = null;
    }
}
