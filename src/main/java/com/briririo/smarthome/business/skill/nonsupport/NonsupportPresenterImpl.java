/*
 * Drives the firmware side of the skill-not-supported screen: it asks the OTA server about
 * firmware for one device and sends the upgrade command to that device. checkUpdate builds the
 * request from the device and the stored account. It passes a successful, version-normalized reply
 * to the view's showFirmwareUpdate, which the activity answers by calling startUpgrade.
 * startUpgrade packs the download URL, file size and version into a 336-byte buffer, sends it
 * through the device's audio controller, and then either opens FirwareUpgradeActivity or shows a
 * failure dialog. onStateChanged reacts to connection changes of the bound device, either
 * re-running the check or queuing limited restarts. A view must be set with setView or attachView
 * before a check completes; detachView clears it and cancels the pending check.
 */
package com.briririo.smarthome.business.skill.nonsupport;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.devicesetting.updatesoftware.FirwareUpgradeActivity;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 技能不支持presenter
 */

public class NonsupportPresenterImpl implements CameraEventListener, NonsupportContract.NonsupportPresenter {
    /**
     * Set by setView or attachView and cleared by detachView; the command callbacks in
     * startUpgrade test it for null before use.
     */
    private NonsupportContract.NonsupportView view;
    /**
     * Shared by the request in checkUpdate and by the cancel calls there and in detachView, so a
     * new check or a detach drops the previous request.
     */
    private final String checkUpdateTag = "req_tag_checkupdate";
    /**
     * Counts restarts queued after failed connection states; reset to 0 on a connected state and
     * limited to five in onStateChanged.
     */
    int reconnectCount = 0;
    /**
     * Also used to build the failure dialog and to start FirwareUpgradeActivity, besides the
     * SpCache lookups.
     */
    private Context context;
    /**
     * Device this presenter is bound to; onStateChanged ignores events whose device id differs
     * from this one.
     */
    private DeviceConnection device;

    @Override
    public void attachView(MvpView mvpView) {
        // Cast throws ClassCastException unless the view implements NonsupportView.
        NonsupportContract.NonsupportView view = (NonsupportContract.NonsupportView) mvpView;
        setView(view);
    }

    /**
     * @param context 上下文
     * @param device  设备连接实体类
     */
    public NonsupportPresenterImpl(Context context, DeviceConnection device) {
        this.context = context;
        this.device = device;
    }

    /**
     * 检测固件升级
     *
     * @param device 设备连接实体类
     */
    public void checkUpdate(DeviceConnection device) {
        // Query parameters are the device uid, the normalized firmware version, the country, and
        // the account as either email or mobile.
        Map<String, String> params = new HashMap<>();
        DeviceModel deviceModel = device.getDevice();
        params.put("uid", deviceModel.getDeviceId());
        params.put("version", VersionUtil.normalizeVersion(deviceModel.getDeviceVersion()));
        SpCache ssCache = new SpCache(context, "sp_userinfo_account");
        // Falls back to the default locale's country code when no country is stored.
        String countryId = ssCache.get("sp_vlaue_countryid", Locale.getDefault().getCountry());
        params.put("country", countryId);
        String user = ssCache.get("sp_vlaue_account", "");
        // Without a stored account, no request is sent and the view gets no callback.
        if (TextUtils.isEmpty(user)) {
            return;
        }
        // StringUtil.isEmail decides which field receives the account; the other field is sent as
        // an empty string.
        if (StringUtil.isEmail(user)) {
            params.put("email", user);
            params.put("mobile", "");
        } else {
            params.put("email", "");
            params.put("mobile", user);
        }
        // OTA base URL comes from the default SpCache, with AppConfig.appUpdateBaseUrl used when
        // nothing is stored.
        String url = new SpCache(context).get("sp_ota_url", AppConfig.appUpdateBaseUrl);
        // Cancelling the tag first keeps repeated taps from leaving several checks in flight.
        ViseHttp.cancelTag(checkUpdateTag);
        // Request runs on the io scheduler and is observed on the Android main thread, so
        // handleUpdate can call the view directly.
        ViseHttp.RETROFIT()
                .tag(checkUpdateTag)
                .baseUrl(url)
                .create(AppApiService.class)
                .checkFirmwareUpdate(device.getDevice().getModelCode(), params)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber<>(new ACallback<FirmwareUpdateResp>() {
                    @Override
                    public void onSuccess(FirmwareUpdateResp data) {
                        handleUpdate(data);
                    }

                    // No version comparison happens here: any non-null reply with isSuccess true
                    // is forwarded. The server version is normalized the same way as the request
                    // version before the view sees it, so startUpgrade later sends the normalized
                    // string.
                    public void handleUpdate(FirmwareUpdateResp firmwareUpdateResp) {
                        if (firmwareUpdateResp != null && firmwareUpdateResp.isSuccess()) {
                            String netVersion = VersionUtil.normalizeVersion(firmwareUpdateResp.getData().getProductmodel().getVersion());
                            firmwareUpdateResp.getData().getProductmodel().setVersion(netVersion);
                            view.showFirmwareUpdate(device, firmwareUpdateResp);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Failures are only logged; the user gets no message.
                        ViseLog.i(errMsg);
                    }
                }));
    }

    /**
     * 开始固件升级
     *
     * @param device 设备连接实体类
     * @param data   详细实体类
     */
    public void startUpgrade(DeviceConnection device, FirmwareUpdateResp.Data.ProductModel data) {
        // Layout: URL bytes fill offsets 0 to 255, the file size bytes start at 256, and the
        // version bytes start at 288 (256 + 32), for a total of 336 bytes. That leaves 48 bytes
        // for the version, and any bytes not copied stay zero.
        byte[] reqData = new byte[256 + 72 + 8];
        String url = data.getUrl();
        // getBytes() encodes with the platform default charset.
        byte[] ipBytes = url.getBytes();
        System.arraycopy(ipBytes, 0, reqData, 0, ipBytes.length);
        // 文件的大小
        byte[] fsByte = ByteUtils.intToBeBytes(data.getFile_size());
        System.arraycopy(fsByte, 0, reqData, 256, fsByte.length);
        byte[] versionBytes = data.getVersion().getBytes();
        System.arraycopy(versionBytes, 0, reqData, 256 + 32, versionBytes.length);
        // Loading is shown before sending; both the error callback and the result callback hide it
        // again.
        view.showLoading();
        // onError touches the view and shows the dialog on the thread that calls it, while
        // onCommandResult reads the status byte at once and posts its UI work with
        // HandlerUtil.runOnUiThread.
        device.getAudioController().sendCommand(device.getChannelId(), 45084, 45084,
                reqData, new CommandCallback() {
                    @Override
                    public void onError(String error) {
                        if (view != null) {
                            view.hideLoading();
                        }
                        showUpdateFailDialog();
                    }

                    @Override
                    public int onCommandResult(final int result, String message, final int channelId, final byte[] data) {
                        // Status is a signed byte, so a reply byte from 0x80 to 0xFF reads as
                        // negative and takes the failure path, while 0x00 to 0x7F opens the
                        // upgrade screen.
                        final byte status = data[0];
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.hideLoading();
                                }
                                if (status < 0) {
                                    //升级失败
                                    showUpdateFailDialog();
                                } else {
                                    //正在升级
                                    Intent intent = new Intent(context, FirwareUpgradeActivity.class);
                                    // Uses the startUpgrade device parameter captured by the
                                    // callback, not the presenter's field.
                                    intent.putExtra("device_model", device.getDevice());
                                    context.startActivity(intent);
                                }
                            }
                        });
                        return -1;
                    }
                });
    }

    /**
     * 显示升级失败对话框
     */
    private void showUpdateFailDialog() {
        // Built from the presenter's context each time it is needed; both failure paths of
        // startUpgrade end here.
        OkDialog okCancelDialog = new OkDialog(context, context.getString(R.string.deviceSettingPromFailedContent), context.getString(R.string.commonOkBtnLabel));
        okCancelDialog.show();
    }

    /**
     * 设置View
     *
     * @param view
     */
    public void setView(NonsupportContract.NonsupportView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Clearing the view makes the command callbacks skip their hide calls; cancelling the tag
        // drops a check that is still running.
        if (view != null) {
            this.view = null;
        }
        ViseHttp.cancelTag(checkUpdateTag);
    }

    @Override
    public void onStateChanged(final DeviceConnection device, final int sessionState) {
        // All handling is posted to the UI thread, so reconnectCount is only read and written
        // there.
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events from a connection without an id are dropped before the id comparison.
                if (device.getDeviceId() == null) {
                    return;
                }
                if (NonsupportPresenterImpl.this.device.getDeviceId().equals(device.getDeviceId())) {
                    // State 1, logged as connected, resets the retry count and starts a firmware
                    // check for the bound device.
                    if (sessionState == 1) {
                        reconnectCount = 0;
                        checkUpdate(NonsupportPresenterImpl.this.device);
                        ViseLog.e("Device " + device.getDevice().getDeviceName() + " (" + device.getDeviceId() + ") Connected");
                    } else if (sessionState == 4) {
                        if (reconnectCount < 5) {
                            IOTCManager.executors.execute(new Runnable() {
                                @Override
                                public void run() {
                                    NonsupportPresenterImpl.this.device.restart();
                                }
                            });

                            reconnectCount += 1;
                            ViseLog.e("Device " + device.getDevice().getDeviceName() + " (" + device.getDeviceId() + ") Connect failed try reconnect : " + reconnectCount + " 次");
                        } else {
                            ViseLog.e("Device " + device.getDevice().getDeviceName() + " (" + device.getDeviceId() + ") Connect Failed");
                        }
                    } else if (sessionState == 5) {
                        ViseLog.e("Device " + device.getDevice().getDeviceName() + " (" + device.getDeviceId() + ") Connecting");
                    }
                }
            }
        });
    }
}
