/*
 * Drives the device settings screen for one connected camera. refreshDevice finds the connection
 * by id and mirrors its state on the view. requestDeviceInfo then fetches device details over
 * HTTP, shows the version and notification, and chains into checkUpdate, which asks a firmware
 * server using account headers. The presenter also loads a stored snapshot path from the local
 * database, follows camera state changes as a DeviceManager listener, and unbinds the device on
 * removal. setView must come first, and refreshDevice must bind a connection before
 * requestDeviceInfo or checkUpdate use mCamera; detachView deregisters the listener and cancels
 * two of the tagged requests.
 */
package com.briririo.smarthome.business.devicesetting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.briririo.cameramodule.callback.CameraStateListener;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.db.DbHelper;
import com.briririo.smarthome.db.SnapshotModelDao;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.briririo.smarthome.framework.network.ApiConstants;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.model.SnapshotModel;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.request.RetrofitRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DevSettingPresenter implements CameraStateListener, DeviceSettingContract.TimezonePresenter {
    /**
     * Gates onCameraStateChanged: refreshDevice sets it true and pause sets it false, so state
     * events that arrive while paused are dropped, not queued.
     */
    private boolean mActive = true;
    /**
     * Used as the context for SpCache and dialogs, and to start and finish screens after a
     * removal.
     */
    private Activity mActivity;
    private DeviceSettingContract.DeviceSettingView mView;
    /**
     * Connection for the shown device; null until refreshDevice finds one, and still null if that
     * lookup fails.
     */
    private DeviceConnection mCamera;

    /**
     * Each request kind carries its own tag so a repeat call can cancel the pending request of the
     * same kind before sending a new one.
     */
    private final String checkUpdateTag = "req_tag_checkupdate";
    private final String removeTag = "req_tag_remove";
    private final String deviceInfoTag = "req_tag_device_info";

    /**
     * Registers as a state listener at construction; the matching removal happens only in
     * detachView.
     */
    public DevSettingPresenter(Activity activity) {
        this.mActivity = activity;
        DeviceManager.addListener(this);
    }

    /**
     * Re-enables state handling and binds mCamera to this id. If no connection exists it logs and
     * returns, leaving mCamera null and the view unchanged.
     */
    public void refreshDevice(String deviceId) {
        mActive = true;
        mCamera = DeviceManager.findDevice(deviceId);
        if (mCamera == null) {
            ViseLog.e("========mIPCamera====== IS NULL");
            return;
        }

        // State 1 shows online and state 5 shows offline with code 5; any other state asks the
        // view to reconnect and also passes 5, not the actual state.
        if (mCamera.getConnectionState() == 1) {
            mView.showOnline();
        } else if (mCamera.getConnectionState() == 5) {
            mView.showOffline(5);
        } else {
            mView.reconnect();
            mView.showOffline(5);
        }
    }

    /**
     * Only silences onCameraStateChanged; HTTP callbacks and the listener registration stay in
     * place.
     */
    public void pause(){
        mActive =false;
    }

    public void requestDeviceInfo(){

        // Cancels an earlier detail request so only the latest one reports to the view.
        ViseHttp.cancelTag(deviceInfoTag);

        PostRequest request = ViseHttp.POST("/api/userdevice/detail/" + mCamera.getDevice().getPid())
                .tag(deviceInfoTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .cacheMode(CacheMode.CACHE_AND_REMOTE);
        // The flatMap turns a BaseResult whose code is not "0" into an error carrying the server
        // message, sending it to the subscriber's error path; a "0" result is unwrapped to its
        // DeviceModel.
        request.request(new TypeToken<BaseResult<DeviceModel>>(){}.getType())
                .flatMap(new Function<Object, Observable<DeviceModel>>() {
                    @Override
                    public Observable<DeviceModel> apply(Object baseResult) throws Exception {

                        BaseResult<DeviceModel> result = (BaseResult<DeviceModel>) baseResult;
                        if(!"0".equals(result.getCode())){
                            return Observable.error(new Throwable(result.getMsg()));
                        }else{
                            return Observable.just(result.getData());
                        }
                    }
                })
                .subscribe(new ApiCallbackSubscriber(new ACallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        onDeviceLoaded((DeviceModel) data);
                    }
                    // Formats the raw version, shows it with the notification, then starts
                    // checkUpdate with the device id and the same formatted string, so the
                    // firmware check uses exactly what the screen displays.
                    public void onDeviceLoaded(DeviceModel data) {

                        ViseLog.i(data.toString());

                        String version = VersionUtil.formatVersion(data.getDeviceVersion());
                        mView.showVersion(version);
                        mView.showNotification(data.getNotification());
                        checkUpdate(data.getDeviceId(), version);
                    }

                    // Failures are only logged; the version and notification shown before stay as
                    // they were.
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.i(errMsg);
                    }
                }));
    }


    /**
     * Clears pending requests on the command channel, the same one ClarityActivity sends commands
     * through, stops it, then disconnects. Does nothing if refreshDevice never bound a camera.
     */
    public void stopStream() {
        if (null == mCamera) {
            return;
        }
        mCamera.getAudioController().clearAllRequests();
        mCamera.getAudioController().stop();
        mCamera.disconnect();
    }

    /**
     * Builds request headers from uid, version, country and the stored account. With no stored
     * account it returns before cancelling any earlier check and without notifying the view.
     */
    public void checkUpdate(final String uid, final String version) {

        Map<String, String> headers = new HashMap<>();
        headers.put("uid", uid);
        headers.put("version", version);
        SpCache spCache = new SpCache(mActivity, "sp_userinfo_account");
        // Country falls back to the locale's country code, such as "US", when no country id was
        // saved.
        headers.put("country", spCache.get("sp_vlaue_countryid", Locale.getDefault().getCountry()));
        String account = spCache.get("sp_vlaue_account", "");
        if(TextUtils.isEmpty(account)){
            return;
        }
        // An account shaped like an email goes into the email header with mobile blank; anything
        // else, such as a phone number, goes into mobile with email blank.
        if(StringUtil.isEmail(account)){
            headers.put("email", account);
            headers.put("mobile", "");
        }else{
            headers.put("email", "");
            headers.put("mobile", account);
        }
        // The firmware server base URL can be overridden in the default SpCache; otherwise
        // ApiConstants.HOST_OTA is used.
        String ota = new SpCache(mActivity).get("sp_ota_url", ApiConstants.HOST_OTA);

        ViseHttp.cancelTag(checkUpdateTag);

        RetrofitRequest request = ViseHttp.RETROFIT()
                .tag(checkUpdateTag)
                .baseUrl(ota);
        AppApiService chatService = request.create(AppApiService.class);

        // The request runs on the IO scheduler and its result is delivered on the main thread
        // because the callbacks update the view.
        chatService.checkFirmwareUpdate(mCamera.getDevice().getModelCode(), headers)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber(new ACallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        onUpdateChecked((FirmwareUpdateResp) data);
                    }
                    // The view's onOffline is called first on both success and failure. Firmware
                    // info is shown only for a non-null response that reports success, and its
                    // product model version is reformatted in place before the view receives it.
                    public void onUpdateChecked(FirmwareUpdateResp result) {

                        mView.onOffline();

                        if (result != null && result.isSuccess()) {

                            String version = VersionUtil.formatVersion(result.getData().getProductmodel().getVersion());
                            result.getData().getProductmodel().setVersion(version);
                            mView.showFirmware(result);
                        }
                    }
                    @Override
                    public void onFail(int errCode, String errMsg) {

                        mView.onOffline();

                        ViseLog.i(errMsg);
                    }
                }));
    }

    /**
     * Reads the saved snapshot for a device on the IO thread and hands its path to the view on the
     * main thread. An empty id returns without touching the view; a device with no saved row makes
     * the view receive "".
     */
    @SuppressLint("CheckResult")
    public void loadSnapshot(String deviceId) {
        if (StringUtil.isEmpty(deviceId)) {
            return;
        }

        Observable.just(deviceId)
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String deviceId) throws Exception {

                        // unique() expects at most one snapshot row per device id.
                        SnapshotModel firstBySnapshot = DbHelper.getInstance().snapshot().queryBuilder()
                                .where(SnapshotModelDao.Properties.DeviceId.eq(deviceId))
                                .unique();
                        if (firstBySnapshot == null) {

                            return Observable.just("");
                        }

                        return Observable.just(firstBySnapshot.getBitmapPath());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        onSnapshotLoaded(path);
                    }

                    public void onSnapshotLoaded(String path) throws Exception {
                        mView.showSnapshot(path);
                    }
                });

    }

    /**
     * Must be called before refreshDevice or any request whose callback reports to the view.
     */
    public void setView(DeviceSettingContract.DeviceSettingView view) {
        this.mView = view;
    }

    /**
     * removeTag is not cancelled here, so a pending unbind can still reach its callback.
     */
    @Override
    public void detachView() {
        DeviceManager.removeListener(this);
        ViseHttp.cancelTag(checkUpdateTag);
        ViseHttp.cancelTag(deviceInfoTag);
    }


    /**
     * DeviceManager calls this for every device it tracks; events are ignored while paused and for
     * any device other than mCamera. The work is posted to the UI thread because it updates the
     * view.
     */
    @Override
    public void onCameraStateChanged(final DeviceConnection ipCamera, final int state) {

        if(!mActive){
            return;
        }
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCamera != null && mCamera.getDeviceId().equals(ipCamera.getDeviceId())) {

                    // State 1 calls onOffline then showOnline; state 5 shows offline with 5; any
                    // other state shows mCamera's own current state and notifies
                    // DevSettingBaseActivity through its static method.
                    if (state == 1) {
                        mView.onOffline();
                        mView.showOnline();
                    } else if (state == 5) {
                        mView.showOffline(state);
                    } else {

                        mView.showOffline(mCamera.getConnectionState());
                        DevSettingBaseActivity.notifyStateChanged();
                    }
                }
            }
        });
    }

    /**
     * Unbinds the device from the account by pid. With no bound camera it just finishes the
     * screen. A "0" result disconnects and drops the local connection, clears the first-setup
     * flag, and opens LiveViewListActivity in place of this screen. Another code shows a toast and
     * stays; a request failure shows an OK dialog with the error text.
     */
    public void removeDevice() {
        mView.hideLoading();

        ViseHttp.cancelTag(removeTag);

        if(mCamera==null){
            mView.onOffline();
            mActivity.finish();
            return;
        }

        // pid and deviceId are captured as finals before the request so the callback uses these
        // values even if mCamera changes meanwhile.
        final String pid = mCamera.getDevice().getPid();

        final String deviceId = mCamera.getDevice().getDeviceId();
        PostRequest request = ViseHttp.POST("/api/userdevice/unbind")
                .tag(removeTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("pid", pid)
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult data) {
                onRemoveResult((BaseResult) data);
            }
            public void onRemoveResult(BaseResult result) {

                mView.onOffline();

                if (!"0".equals(result.getCode())) {
                    ToastUtil.showShort(result.getMsg());
                    return;
                }

                // The loop stops right after removing, because a for-each must not keep iterating
                // a list it has just changed.
                for (DeviceConnection connection : DeviceManager.localDevices) {
                    if (deviceId.equals(connection.getDeviceId())) {

                        connection.disconnect();

                        DeviceManager.localDevices.remove(connection);
                        break;
                    }
                }

                // The flag defaults to true and is set to false once a device has been removed;
                // the check skips the write when it is already false.
                SpCache spCache1 = new SpCache(mActivity, "sp_first_setup");
                if (spCache1.get("sp_value_bool_setup", true)) {
                    spCache1.put("sp_value_bool_setup", false);
                }

                Intent intent = new Intent(mActivity, LiveViewListActivity.class);
                mActivity.startActivity(intent);
                mActivity.finish();
            }
            @Override
            public void onFail(int errCode, String errMsg) {

                mView.onOffline();
                new OkDialog(mActivity, errMsg, mActivity.getResources().getString(R.string.commonOkBtnLabel)).show();
            }
        });
    }
}
