/*
 * Drives login for the login screen. It checks connectivity, then posts the account, the encrypted
 * password, the language, the device id and the country to the login endpoint, and turns the reply
 * into a LoginResult that carries the reply's code and message. A success code stores the token,
 * server addresses, user info and account details in memory and preference caches, points the HTTP
 * layer at the returned server and opens the live-view list. Code 507 asks the view to choose a
 * country, and other codes or failures show a dialog. The view must be attached before login,
 * since the callbacks call it directly.
 */
package com.briririo.smarthome.business.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.util.PasswordEncryptor;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

public class LoginPresenter implements LoginContract.Presenter {
    /**
     * Every login request carries this tag, so detachView and a new login can cancel one still in
     * flight.
     */
    private final String loginTag = "req_tag_userlogin";
    private final SpCache appConfigCache;
    /**
     * Set by onViewAttached and cleared by detachView; login and its callbacks call it without a
     * null check.
     */
    private LoginContract.View2 view;
    /**
     * Holds the saved UserInfoResult; it is wiped in the constructor and again before each save,
     * so it keeps at most the last login's user.
     */
    private SpCache userInfoCache;
    /**
     * Keeps the last account and its country details across presenters; onViewAttached reads the
     * account back from here.
     */
    private SpCache accountCache;
    private Context context;

    @Override
    public void detachView() {
        view.hideLoading();
        view = null;
        ViseHttp.cancelTag(loginTag);
    }

    public LoginPresenter(Context context) {
        this.context = context;
        userInfoCache = new SpCache(this.context, "sp_userinfo");
        // Clearing here drops any user info left from an earlier session as soon as the presenter
        // is built.
        userInfoCache.clear();
        accountCache = new SpCache(context, "sp_userinfo_account");
        appConfigCache = new SpCache(this.context);
    }

    /**
     * Returns false when there is no active network at all; otherwise it returns whether the
     * active one is available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        } else {
            return false;
        }
    }

    public void onViewAttached(LoginContract.View2 view) {
        this.view = view;
        // Falls back to an empty string when no account was saved, so the view always receives a
        // non-null value.
        String account = accountCache.get("sp_vlaue_account", "");
        this.view.fillAccount(account);
    }

    public void login(final String account, final String password, final String countryCode) {
        // Without a network no request is sent and the loading indicator is never shown.
        if (!isNetworkAvailable()) {
            final OkDialog dialog = new OkDialog(context, context.getString(R.string.commonNoNetworkTips), context.getString(R.string.loginDialogOkBtnLabel));
            dialog.show();
            return;
        }
        // Cancelling first keeps at most one login request running when the user taps repeatedly.
        ViseHttp.cancelTag(loginTag);
        view.showLoading();
        ((PostRequest) ViseHttp.POST("vendor-service-global/api/global/user/login")
                .tag(loginTag)
                .addForm("account", account)
                .addForm("password", PasswordEncryptor.encrypt(password))
                .addForm("lang", MyApplication.getLanguage())
                .addForm("imei", VersionUtil.getDeviceId(context))
                .addForm("appId", "smart")
                .addForm("identity", countryCode)
                .cacheMode(CacheMode.ONLY_REMOTE))
                .request(new TypeToken<BaseResult<LoginResult>>() {
                }.getType())
                .flatMap(new Function<Object, Observable<LoginResult>>() {
                    @Override
                    public Observable<LoginResult> apply(Object baseResult) {
                        // A null reply ends the stream empty, so handleLogin does not run for it.
                        if (baseResult == null) {
                            return Observable.empty();
                        }
                        BaseResult tmp = (BaseResult) baseResult;
                        LoginResult result = (LoginResult) tmp.getData();
                        // A reply with no data still gets a LoginResult, so handleLogin can read
                        // the code and message the same way for every reply.
                        if (result == null) {
                            result = new LoginResult();
                        }
                        result.setCode(tmp.getCode());
                        result.setMsg(tmp.getMsg());
                        return Observable.just(result);
                    }
                }).subscribe(new ApiCallbackSubscriber<>(new ACallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult data) {
                handleLogin(data);
            }

            private void handleLogin(LoginResult result) {
                // Loading is hidden first, so every branch below leaves the indicator off.
                view.hideLoading();
                if ("507".equals(result.getCode())) {//507: let the user choose the country
                    view.promptCountryChoice(account, countryCode);
                    return;
                } else if (!"0".equals(result.getCode())) {//other login errors
                    showErrorDialog(result.getMsg());
                    return;
                }
                // The token and expiry go to memory for this process and are also written to app
                // preferences below.
                MemoryCache.getInstance().put("mcache_token", result.getToken());
                MemoryCache.getInstance().put("mcache_expire", result.getExpire());

                appConfigCache.put("sp_vlaue_token", result.getToken());
                appConfigCache.put("sp_value_expire", result.getExpire());
                appConfigCache.put("sp_server_host", result.getSvr());
                appConfigCache.put("sp_ota_url", result.getOtaUrl());
                appConfigCache.put("sp_res_url", result.getStaticUrl());

                // The API path is replaced only when a server host came back, but initNetwork
                // still receives the host when it is empty.
                if (!TextUtils.isEmpty(result.getSvr()))
                    ViseHttp.mPath = VersionUtil.toApiPath(result.getSvr());
                MyApplication.getInstance().initNetwork(result.getSvr());

                UserInfoResult userInfo = new UserInfoResult();
                userInfo.setEmail(account);
                userInfo.setNickName(result.getNickName());
                userInfo.setPassword(PasswordEncryptor.encrypt(password));
                userInfo.setUid(result.getUid());
                // Clearing before the put removes every other key in this preference file, leaving
                // just this user's entry.
                userInfoCache.clear();
                userInfoCache.put("sp_value_userinfo", userInfo);

                // This key must match the one onViewAttached reads, or the account field would not
                // be prefilled next time.
                accountCache.put("sp_vlaue_account", account);
                accountCache.put("sp_vlaue_countryid", result.getIdentity());
				accountCache.put("sp_vlaue__countryzh_name", result.getCountryNameZh());
				accountCache.put("sp_vlaue__countryen_name", result.getCountryNameEn());
				accountCache.put("sp_vlaue_countrycode", result.getPhonecode());

                MemoryCache.getInstance().put("mcache_userinfo", userInfo);
                SpCache countryCache = new SpCache(context, "spname_country_info");
                countryCache.put("spvalue_login_country", result.getIdentity());

                // Navigation comes last, so every value above is stored before the next screen
                // starts.
                navigateToHome();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                view.hideLoading();
                ViseLog.e(errMsg);
                // For example, errMsg "TIMEOUT_ERROR" shows the no-network tip, while a message
                // such as "server busy" is shown as it is.
                String tip = "UNKNOWN".equals(errMsg) || "TIMEOUT_ERROR".equals(errMsg) ?
                        context.getString(R.string.commonNoNetworkTips) : errMsg;
                OkDialog dialog = new OkDialog(context, tip, context.getString(R.string.commonOkBtnLabel));
                dialog.show();
            }
        }));
    }

    private void showErrorDialog(String msg) {
        OkDialog dialog = new OkDialog(context, msg, context.getString(R.string.loginDialogOkBtnLabel));
        dialog.show();
    }

    private void navigateToHome() {
        // The context must be a LoginActivity, because it is cast to one to start the next screen
        // and to close itself.
        Intent intent = new Intent(context, LiveViewListActivity.class);
        ((LoginActivity) context).startActivity(intent);
        ((LoginActivity) context).finish();
    }

    @Override
    public void attachView(MvpView view) {
        onViewAttached((LoginContract.View2) view);
    }
}
