/*
 * OkHttp response interceptor that acts on the error cases reported by its base class. When the
 * access token has expired, it logs in again with credentials cached in SharedPreferences, stores
 * the new token and its expiry in memory and on disk, and retries the original request with the
 * token as a query parameter. If the login does not succeed, it sends the user to the login screen
 * on the UI thread and returns the original response. A login from another phone shows the server
 * message and also goes to login. The remaining hooks return null.
 */
package com.briririo.smarthome.framework.network;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.AppManager;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.framework.network.api.LoginApi;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.LoginResult;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.vise.log.ViseLog;
import com.vise.netexpand.interceptor.HttpResponseInterceptor;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 描述：token过期时重新登录并刷新token的拦截器
 */

public class TokenRefreshInterceptor extends HttpResponseInterceptor {

    @Override
    protected Response processSignError(Interceptor.Chain chain, Request request) {
        return null;
    }

    @Override
    protected Response processTimestampError(Interceptor.Chain chain, Request request) {
        return null;
    }

    @Override
    protected Response processNoAccessToken(Interceptor.Chain chain, Request request) {
        return null;
    }

    @Override
    protected Response processAccessTokenExpired(Interceptor.Chain chain, Request request, Response response) throws IOException {

        // Reads the user info cached under "sp_value_userinfo" in the "sp_userinfo" preferences;
        // its email and password are reused for the login.
        final UserInfoResult userInfo = (UserInfoResult) new SpCache(MyApplication.getInstance(), "sp_userinfo")
                                                                             .get("sp_value_userinfo");
        // 获取登录信息
        String email = userInfo.getEmail();
        String pass = userInfo.getPassword();

        // 组装参数。
        Map<String, String> map = new HashMap<>();
        map.put("account", email);
        map.put("password", pass);
        // 唯一标识
        map.put("imei", VersionUtil.getDeviceId(MyApplication.getInstance()));
        map.put("lang", MyApplication.getLanguage());

        // One-element arrays let the anonymous callback store results that this method reads after
        // subscribe returns.
        final boolean[] isSuccess = {false};
        final String[] token = {""};
        ViseHttp.RETROFIT().create(LoginApi.class)
              .login(map)
              .subscribe(new ApiCallbackSubscriber(new ACallback() {
                  @Override
                  public void onSuccess(Object data) {
                      handleResult((BaseResult<LoginResult>)data);
                  }

                  public void handleResult(BaseResult<LoginResult> tBaseResult) {
                      ViseLog.i("refresh token onSuccess!");
                      // Only a result with code "0" counts as success; any other code leaves
                      // isSuccess false and leads to the login screen.
                      if (tBaseResult != null && "0".equals(tBaseResult.getCode())) {
                          // 获取登录结果
                          LoginResult loginResult = tBaseResult.getData();
                          token[0] = tBaseResult.getData().getToken();
                          // 保存到内存缓存中
                          MemoryCache.getInstance().put("mcache_token", loginResult.getToken());
                          MemoryCache.getInstance().put("mcache_expire", loginResult.getExpire());
                          // 保存到xml文件当中
                          SpCache spCache = new SpCache(MyApplication.getInstance());
                          spCache.put("sp_vlaue_token", loginResult.getToken());
                          spCache.put("sp_value_expire", loginResult.getExpire());
                          isSuccess[0] = true;

                      }
                  }

                  @Override
                  public void onFail(int errCode, String errMsg) {
                      ViseLog.e("refresh Token errorCode:" + errCode + ",errorMsg:" + errMsg);
                  }
              }));

        // Decided by the flag as it stands when subscribe returns.
        if (isSuccess[0]) {
            // 重新替换旧Token
            HttpUrl httpUrl = chain.request().url().newBuilder()
                                   .addQueryParameter("token", token[0])
                                   .build();
            Request newRequest = chain.request().newBuilder()
                                      .url(httpUrl)
                                      .build();
            // Closes the expired response to release its connection before the chain proceeds
            // again with the new request.
            response.close();
            return chain.proceed(newRequest);
        } else {
            ViseLog.e("ReLogin Failed");
            // Navigation must run on the UI thread, since this interceptor runs on an OkHttp
            // thread.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 跳转至登录界面
                    AppManager.getInstance().goToLogin(MyApplication.getInstance());
                }
            });
            // The caller still gets the original expired-token response.
            return response;
        }
    }

    @Override
    protected Response processOtherPhoneLogin(Interceptor.Chain chain, Request request, Response response, final String message) {
        ViseLog.e("processOtherPhoneLogin");
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showLong(message);
                //跳转至登录界面
                AppManager.getInstance().goToLogin(MyApplication.getInstance());
            }
        });
        return response;
    }

    @Override
    protected Response processRefreshTokenExpired(Interceptor.Chain chain, Request request) {
        return null;
    }

    @Override
    protected Response processOtherError(int code, Interceptor.Chain chain, Request request) {
        return null;
    }
}
