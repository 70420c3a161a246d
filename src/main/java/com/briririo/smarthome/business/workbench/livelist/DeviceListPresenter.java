package com.briririo.smarthome.business.workbench.livelist;

import android.content.Context;
import android.text.TextUtils;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.push.DeviceTokenManager;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.MenuItem;
import com.briririo.smarthome.business.workbench.WorkBenchContract;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's devices of one type for the live list and hands them to DeviceManager's
 * processing, which keeps a connection per camera and the accessories; DeviceManager registers
 * the push token when it is made. Each
 * load cancels the one still pending, and detachView cancels it too.
 */
public class DeviceListPresenter extends DeviceManager implements LiveListContract.Presenter, WorkBenchContract.WorkBenchView {

    private final String listTag = "tag_req_livelist_devices";

    private LiveListContract.View2 view;

    public DeviceListPresenter(Context context) {
        super(context);
        setView(this);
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
                            view.showDeviceList(cameras(result.getData()));
                            processDevices(result.getData());
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.e(errMsg);
                        view.hideLoading();
                    }
                });
    }

    // The list shows the cameras alone; DeviceManager also keeps the accessories (gateway pid set).
    private List<DeviceModel> cameras(List<DeviceModel> devices) {
        if (devices == null) {
            return null;
        }
        List<DeviceModel> cameras = new ArrayList<>();
        for (DeviceModel device : devices) {
            if (TextUtils.isEmpty(device.getGatewayPid())) {
                cameras.add(device);
            }
        }
        return cameras;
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

    // DeviceManager's processing reports here; the list shows the loaded models itself.
    @Override
    public void addDisposable(Disposable disposable) {
        view.addSubscription(disposable);
    }

    @Override
    public void showNoNetwork() {
    }

    @Override
    public void postCameraList(List<DeviceModel> list, int searchType) {
    }

    @Override
    public void postAccessoryList(List<DeviceModel> list, int searchType) {
    }

    @Override
    public void stopRefreshing() {
    }

    @Override
    public void addMenuItem(MenuItem item) {
    }

    @Override
    public void removeMenuItem(String label) {
    }
}
