package com.briririo.smarthome.business.workbench.livelist;

import android.content.Context;
import android.text.TextUtils;

import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.push.DeviceTokenManager;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.List;

/**
 * Loads the user's devices of one type for the live list and registers the push token, first
 * when it is made. Each
 * load cancels the one still pending, and detachView cancels it too.
 */
public class DeviceListPresenter implements LiveListContract.Presenter {

    private final String listTag = "tag_req_livelist_devices";

    private Context context;
    private LiveListContract.View2 view;
    public String pushToken = "";

    public DeviceListPresenter(Context context) {
        this.context = context;
        // Fetching the token may block, so it runs on the IOTCManager executor.
        IOTCManager.executors.execute(new Runnable() {
            @Override
            public void run() {
                registerPushToken();
            }
        });
    }

    public void attach(LiveListContract.View2 view) {
        this.view = view;
    }

    public void loadDevicesByType(String type) {
        ViseHttp.cancelTag(listTag);
        ViseHttp.POST("/api/userdevice/queryByType")
                .tag(listTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("type", type)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<List<DeviceModel>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<DeviceModel>> result) {
                        view.hideLoading();
                        // Any code other than "0" leaves the shown list as it is.
                        if ("0".equals(result.getCode())) {
                            view.showDeviceList(result.getData());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e(errMsg);
                        view.hideLoading();
                    }
                });
    }

    /**
     * Keeps and uploads the push token when there is one; with none, pushToken stays empty so
     * the list asks again once the network is back.
     */
    public void registerPushToken() {
        String token = DeviceTokenManager.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            pushToken = token;
            DeviceTokenManager.getInstance().uploadDeviceToken("fcm", token);
        }
    }

    @Override
    public void attachView(MvpView view) {
        attach((LiveListContract.View2) view);
    }

    @Override
    public void detachView() {
        ViseHttp.cancelTag(listTag);
    }
}
