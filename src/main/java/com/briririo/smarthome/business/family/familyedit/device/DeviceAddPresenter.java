/*
 * Loads the devices that can be added to a family and posts the chosen device ids back, showing
 * each result on a View2. `setView` must run before either request, because both callbacks call
 * the view field directly. Each request reads the session token from `MemoryCache` under
 * "mcache_token" and always goes to the server (`ONLY_REMOTE`). A request is cancelled by its tag
 * when a new one of the same kind starts, and both tags are cancelled in `detachView`.
 */
package com.briririo.smarthome.business.family.familyedit.device;

import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.List;

public class DeviceAddPresenter implements FamilyDeviceContract.Presenter{

    private FamilyDeviceContract.View2 view;

    /**
     * A separate tag for each request type lets a new call cancel only the earlier request of its
     * own kind.
     */
    private final String addDevicesTag = "reqtag_family_devices_add";
    private final String deviceListTag = "reqtag_get_device_for_add";

    public void addDevices(String familyId, String deviceIds) {
        view.showProgress();
        // Cancelling first leaves only the latest add request pending, so the view gets one result
        // even after repeated taps.
        ViseHttp.cancelTag(addDevicesTag);
        ViseHttp.POST("/api/family/addDevices")
                .tag(addDevicesTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId",familyId)
                .addParam("deviceIds",deviceIds)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult data) {
                        handleAddResult(data);
                    }

                    private void handleAddResult(BaseResult data){
                        view.hideProgress();
                        // Only the code "0" counts as success. Any other code, including null,
                        // shows the server message and keeps the page open.
                        if(!"0".equals(data.getCode())){
                            view.showMessage(data.getMsg());
                            return;
                        }
                        view.finishPage();
                    }
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideProgress();
                        view.showMessage(errMsg);
                    }
                });
    }

    public void loadAddableDevices(String familyId) {
        view.showProgress();
        ViseHttp.cancelTag(deviceListTag);
        ViseHttp.GET("/api/family/getDeviceListForAdd")
                .tag(deviceListTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<List<DeviceModel>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<DeviceModel>> data) {
                        handleLoadResult(data);
                    }

                    private void handleLoadResult(BaseResult<List<DeviceModel>> data){
                        view.hideProgress();
                        // A non-"0" code is dropped silently. The progress indicator is hidden,
                        // but the view gets no list and no message.
                        if(!"0".equals(data.getCode())){
                            return;
                        }
                        final List<DeviceModel> devices = data.getData();
                        view.showDeviceList(devices);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        view.hideProgress();
                        // A network failure is only logged. Unlike `addDevices`, nothing is shown
                        // to the user.
                        AppLogger.log(errMsg);
                    }
                });
    }

    @Override
    public void detachView() {
        if(view != null){
            view = null;
        }
        // Cancels any request still pending under either tag.
        ViseHttp.cancelTag(addDevicesTag);
        ViseHttp.cancelTag(deviceListTag);
    }

    /**
     * Must be called before `addDevices` or `loadAddableDevices`, since their callbacks use this
     * field without a null check.
     */
    public void setView(FamilyDeviceContract.View2 view){
        this.view = view;
    }
}
