/*
 * Runs two kinds of network calls for devices and hands the results to an attached view: a
 * firmware update check per device and a device unbind. attachView must run before either call,
 * because removeDevice and both sets of callbacks use the view field directly. Each firmware check
 * is tagged with its device's model code and each unbind with one fixed tag. detachView cancels
 * them by walking the device list given to the constructor. Account, country and host come from
 * SpCache stores, and the session token comes from MemoryCache.
 */
package com.briririo.smarthome.business.family.familyedit.scene;

import android.content.Context;
import android.text.TextUtils;

import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SceneEditPresenter implements SceneEditContract.Presenter {

    private Context context;
    private SceneEditContract.View2 view;
    /**
     * Only detachView reads this, to rebuild each firmware check tag for cancelling; a check
     * started for a device missing from this list is not cancelled.
     */
    private List<DeviceModel> devices;

    /**
     * The model code is appended to this prefix, e.g. model code M1 gives req_tag_checkupdate_M1,
     * so devices sharing a model code share one tag.
     */
    private final String checkUpdateTag = "req_tag_checkupdate";
    private final String removeTag = "req_tag_remove";

    public SceneEditPresenter(Context context, List<DeviceModel> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public void attachView(MvpView view) {
        setView((SceneEditContract.View2) view);
    }

    /**
     * Builds uid, version, country, email and mobile params, queries the update service on an io
     * thread and delivers the result on the main thread; failures are only logged.
     */
    public void checkFirmwareUpdate(final DeviceModel device) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", device.getDeviceId());
        String version = VersionUtil.formatVersion(device.getDeviceVersion());
        params.put("version", version);

        SpCache spCache = new SpCache(context, "sp_userinfo_account");
        // Country falls back to the device locale's country when none is stored.
        String country = spCache.get("sp_vlaue_countryid", Locale.getDefault().getCountry());
        params.put("country", country);

        String account = spCache.get("sp_vlaue_account", "");
        // With no stored account, no request is sent and the view gets no callback.
        if (TextUtils.isEmpty(account)) {
            return;
        }

        // Exactly one of email or mobile carries the account and the other is sent empty: an
        // account StringUtil.isEmail accepts goes in email, anything else in mobile.
        if (StringUtil.isEmail(account)) {
            params.put("email", account);
            params.put("mobile", "");
        } else {
            params.put("email", "");
            params.put("mobile", account);
        }

        // The default SpCache may hold an OTA host override; otherwise AppConfig.appUpdateBaseUrl
        // is used.
        String host = new SpCache(context).get("sp_ota_url", AppConfig.appUpdateBaseUrl);
        // Tagged by model code so detachView can cancel it
        AppApiService appApiService = ViseHttp.RETROFIT()
                .tag(checkUpdateTag + "_" + device.getModelCode())
                .baseUrl(host).create(AppApiService.class);
        appApiService.checkUpdate(device.getModelCode(), params).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber<FirmwareUpdateResp>(new ACallback<FirmwareUpdateResp>() {

                    @Override
                    public void onSuccess(FirmwareUpdateResp data) {
                        // Only non-null, successful responses reach the view, with the product
                        // model version rewritten through VersionUtil.formatVersion first; getData
                        // and getProductmodel must then be non-null.
                        if (data != null && data.isSuccess()) {
                            String version = VersionUtil.formatVersion(data.getData().getProductmodel().getVersion());
                            data.getData().getProductmodel().setVersion(version);
                            view.showFirmwareUpdate(device.getModelCode(), data);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.i(errMsg);
                    }
                }));
    }

    /**
     * Any earlier unbind is cancelled first, so at most one is in flight; loading is shown before
     * the null check and hidden on every exit, including a null device.
     */
    public void removeDevice(final DeviceModel device) {
        view.showLoading();
        ViseHttp.cancelTag(removeTag);
        if (device == null) {
            view.hideLoading();
            return;
        }
        String pid = device.getPid();
        final String deviceId = device.getDeviceId();
        // The unbind is keyed by pid with the token held in MemoryCache, and is always fetched
        // from the network rather than cache.
        PostRequest postRequest = ViseHttp.POST("/api/userdevice/unbind")
                .tag(removeTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("pid", pid)
                .cacheMode(CacheMode.ONLY_REMOTE);

        postRequest.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult data) {
                view.hideLoading();
                // Code "0" means success; only then is the local connection with the same device
                // id disconnected and dropped. If no connection matches, onDeviceRemoved is not
                // called.
                if ("0".equals(data.getCode())) {
                    for (DeviceConnection dc : DeviceManager.localDevices) {
                        if (deviceId.equals(dc.getDeviceId())) {
                            dc.disconnect();
                            DeviceManager.localDevices.remove(dc);
                            view.onDeviceRemoved(device);
                            // Leaving the loop right after removing from localDevices keeps the
                            // iteration from continuing over the changed list.
                            break;
                        }
                    }

                    // 修改本地SP首次添加的字段
                    SpCache spCache = new SpCache(context, "sp_first_setup");
                    // A missing flag counts as true, so after any successful unbind the stored
                    // value is false.
                    if (spCache.get("sp_value_bool_setup", true)) {
                        spCache.put("sp_value_bool_setup", false);
                    }
                } else {
                    ToastUtil.showShort(data.getMsg());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                view.hideLoading();
                view.showError(errMsg);
            }
        });
    }

    public void setView(SceneEditContract.View2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Cancels the unbind and the firmware check tag of every model in the constructor's list,
        // and drops the view reference.
        ViseHttp.cancelTag(removeTag);
        if (view != null) {
            view = null;
        }
        for (DeviceModel device : devices) {
            ViseHttp.cancelTag(checkUpdateTag + "_" + device.getModelCode());
        }
    }

}
