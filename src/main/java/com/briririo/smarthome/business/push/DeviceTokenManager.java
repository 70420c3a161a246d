/*
 * Handles the push token through a lazily created singleton. getToken reads the current
 * instance-id token, and uploadDeviceToken posts a token with device details to the server's
 * app-config endpoint. The parameters are signed and the signature travels as a header. The reply
 * is only logged, with a result code of "0" counting as success, and nothing is stored or retried
 * here.
 */
package com.briririo.smarthome.business.push;

import android.os.Build;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.SignUtil;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

import java.util.HashMap;
import java.util.Map;

public class DeviceTokenManager {

    private static DeviceTokenManager instance;
    private DeviceTokenManager() {

    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized DeviceTokenManager getInstance() {
        if (instance == null) {
            instance = new DeviceTokenManager();
        }
        return instance;
    }

    public String getToken() {
        // The token can be null when none has been issued yet. It is logged and returned
        // unchanged.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        ViseLog.i("token: " + firebaseToken);
        return firebaseToken;
    }
    public void uploadDeviceToken(String region,String deviceToken) {
        // A token that StringUtil reports as empty ends the call with no request sent.
        if (StringUtil.isEmpty(deviceToken)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("imei", VersionUtil.getImei(MyApplication.getInstance()));
        params.put("deviceToken", deviceToken);
        // deviceType is always the fixed value "2", and deviceModelType carries the device brand.
        params.put("deviceType", "2");
        params.put("region",region);
        params.put("deviceModelType", Build.BRAND);
        // The signature covers the whole parameter map, so the map must be complete before this
        // line; a parameter added afterwards would not be signed.
        String sign = SignUtil.sign(params, "UTF-8", "YOUR_SIGN_KEY");
        ViseLog.i("sign:" + sign);
        ((PostRequest)((PostRequest)ViseHttp.POST("/api/userApp/configUserAppInfo")
                        .addParams(params))
                        .addHeader("sign", sign))
                        .cacheMode(CacheMode.ONLY_REMOTE)
                        .request(new ACallback<BaseResult>() {
                            @Override
                            public void onSuccess(BaseResult t) {
                                handleResult(t);
                            }

                            public void handleResult(BaseResult result ) {
                                // Any code other than "0" counts as failure, and only the server
                                // message is logged.
                                if (!"0".equals(result.getCode())) {
                                    ViseLog.e(result.getMsg());
                                    return;
                                }
                                ViseLog.e("token更新成功！");
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                ViseLog.e(errMsg);
                            }
                        });
    }
}
