/*
 * Drives a camera firmware upgrade in phases: it polls download progress over the device's command
 * channel, sends an install command at 100 percent, waits a fixed install period, then asks the
 * device for its version and compares it with the stored one. Three CountdownTimer instances run
 * these phases in turn. The counters sendCount and updateElapsed are reset when each phase begins.
 * Results reach the bound view as progress, rates, codes and dialogs. If the version query fails,
 * the version is read from the server's device detail API instead. detachView cancels all work and
 * drops the view.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import android.content.Context;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.MvpView;
import com.briririo.smarthome.business.devicesetting.DeviceSettingContract;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Presenter behind FirwareUpgradeActivity; each command callback filters replies by sender id and
 * command number before acting.
 */
public class FirmwareUpdater implements DeviceSettingContract.DeviceSettingTaskPresenter {

    /**
     * UI 视图绑定，用于回调接口
     */
    private DeviceSettingContract.ParamSettingView view;
    private Context context;
    /**
     * 设备
     */
    private DeviceConnection device;
    /**
     * Every command callback ignores any reply whose sender differs from this id.
     */
    private String deviceUid;
    /**
     * 命令通道索引
     */
    private int channel;

    /**
     * Every device command goes through this object, and clearAllRequests on it drops queued
     * requests.
     */
    private IotcCommandChannel commander;

    /**
     * 命令发送次数，大于 900 次视为失败
     */
    private int sendCount;

    /**
     * 超时(等待)计时器
     */
    private CountdownTimer downloadTimer = new CountdownTimer();
    /**
     * updateTimer runs the install wait, and versionTimer runs the version poll that follows it.
     */
    private CountdownTimer updateTimer = new CountdownTimer();
    private CountdownTimer versionTimer = new CountdownTimer();
    /**
     * Shared by two phases: the install countdown adds 2 per tick up to 180, and the version poll
     * is reset to 0 and adds 1 per tick up to 15.
     */
    private int updateElapsed = 0;
    // 放置请求序列号，超过 3 个视为阻塞，需要清空
    private List<String> pendingRequests;
    /**
     * Tag for the device detail HTTP request, so it can be cancelled before a new one starts and
     * in detachView.
     */
    private final String requestTag = "req_tag_device_info";

    /**
     * Last percentage the device reported. The reply callback writes it and the next 3 s tick
     * reads it, so the view runs one interval behind the device.
     */
    int downloadPercent = 0;

    @Override
    public void bindView(MvpView view) {
        setView((DeviceSettingContract.ParamSettingView) view);
    }

    public FirmwareUpdater(Context context, DeviceConnection camera) {
        this.context = context;
        this.device = camera;
        this.deviceUid = device.getDeviceId();
        this.channel = device.getChannelId();
        this.commander = device.getAudioController();
    }

    public void pollDownloadProgress(int index) {
        // Cancelling first and resetting the counters lets a second call restart polling from zero
        // instead of running two timers.
        downloadTimer.cancel();
        downloadPercent = 0;
        sendCount = 0;

        // 3s 请求一次下载进度
        pendingRequests = new ArrayList<String>();
        downloadTimer.startInterval(3000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long time) {
                // More than 3 unanswered queries means replies have stopped. Clearing the channel
                // queue and this list keeps requests from piling up.
                if (pendingRequests.size() > 3) {
                    commander.clearAllRequests();
                    pendingRequests.clear();
                    ViseLog.e("命令阻塞，开始清空");
                }

                ++sendCount;

                // The percent shown comes from the previous reply, read before this tick's query
                // is sent.
                int percent = downloadPercent;
                onDownloadPercent(percent);
                // At 100, onDownloadPercent has already cancelled this timer and sent the install
                // command, so no further query goes out.
                if (percent == 100) {
                    return;
                }

                // 发送命令并接受回调
                byte[] data = new byte[8];
                // Each query is tracked by a label, but only the list's size is used, for the
                // blockage check.
                pendingRequests.add("45086" + sendCount);
                ViseLog.e("这是第 " + sendCount + " 次发送");
                commander.sendCommand(channel, 45086, 45086, data, new CommandCallback() {
                    @Override
                    public int onCommandResult(int channel, String from, int command, byte[] data) {
                        int ret = -1;
                        if (FirmwareUpdater.this.deviceUid.equals(from)) {
                            if (command == 45086) {
                                pendingRequests.clear();
                                // 0 byte : downLoadPercent

                                // 获取百分比数据
                                downloadPercent = data[0];
                                ret = -1;
                            }
                        }

                        return ret;
                    }

                    @Override
                    public void onCommandError(String requestId) {
                        // An error also counts as an answer, so the blockage count starts over.
                        pendingRequests.clear();
                        ViseLog.i("Get download progress error.");
                    }
                });
            }
        });
    }

    /**
     * 设备下载完成后，安装中等待升级，
     * 等待结束后向设备查询版本
     */
    public void startUpdateCountdown() {
        // Cancelling before restarting keeps a second call from running two countdowns.
        updateTimer.cancel();

        updateElapsed = 0;
        updateTimer.startInterval(1000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long commandId) {
                // Each 1 s tick adds 2, so 180 is reached on the 90th tick, about 90 s.
                updateElapsed += 2;

                if (updateElapsed >= 180) {
                    // 1. 停止当前计时
                    updateTimer.cancel();
                    // 2. 开始轮询命令，每 10s 一次
                    updateElapsed = 0;
                    ViseLog.e("等待更新时间结束，开始进入检查在线状态");
                    // updateElapsed was just reset, so the version poll can reuse it as its
                    // attempt count.
                    pollDeviceVersion();
                } else {
                    ViseLog.i("-----------updateTime------  updateTime = " + updateElapsed);
                    // 显示已等待的进度
                    float rate = (float) updateElapsed / 180;
                    view.showRate(rate);
                }
            }
        });
    }

    private void pollDeviceVersion() {
        versionTimer.cancel();
        // After the disconnect the connection state is no longer 1, so isDeviceOnline schedules
        // device.restart and skips the query until the device is connected again.
        device.disconnect();
        // The first tick comes after 2 s, then one every 10 s.
        versionTimer.startDelayedInterval(2000L, 10000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long v) {
                ++updateElapsed;

                // Attempts 1 to 14 query only while the device is online. Once the count reaches
                // 15, the && short-circuit skips isDeviceOnline, so no restart is scheduled.
                if (updateElapsed < 15 && isDeviceOnline()) {
                    // 发送命令
                    byte[] data = new byte[8];
                    commander.sendCommand(channel, 45064, 45064, data, new CommandCallback() {
                        @Override
                        public int onCommandResult(int channel, String from, int command, byte[] data) {
                            int ret = -1;

                            if (FirmwareUpdater.this.deviceUid.equals(from)) {
                                if (command == 45064) {
                                    // Only a version reply from this device stops the polling.
                                    versionTimer.cancel();
                                    // 从第 128 字节起读取 64 字节版本号
                                    byte[] info = new byte[64];
                                    // The reply must hold at least 192 bytes. Bytes 128 to 191
                                    // carry the version text.
                                    System.arraycopy(data, 128, info, 0, info.length);
                                    String version = VersionUtil.fromBytes(info);

                                    finishUpdate(version);
                                }
                            }

                            return ret;
                        }

                        @Override
                        public void onCommandError(String requestId) {
                            // detachView sets the timer to null, so an error that arrives after
                            // the screen is gone does nothing.
                            if (versionTimer == null) {
                                return;
                            }
                            versionTimer.cancel();
                            ViseLog.i("Get Version error from device.");
                            // A failed device query stops polling and falls back to reading the
                            // version from the server.
                            fetchDeviceInfo();
                        }
                    });
                }

                // 轮询次数过多，结束等待
                if (updateElapsed >= 15) {
                    versionTimer.cancel();
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.showIdle();
                            view.showCode(1);

                            view.showMessage(context.getString(R.string.softWareUpdatingFinishContent));
                        }
                    });
                }
            }
        });
    }

    private void fetchDeviceInfo() {
        // Cancelling the tag first leaves at most one detail request from this presenter in
        // flight.
        ViseHttp.cancelTag(requestTag);
        PostRequest request = (PostRequest) ViseHttp.POST("/api/userdevice/detail/" + device.getDevice().getPid())
                .tag(requestTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .cacheMode(CacheMode.ONLY_REMOTE);

        Type type = new TypeToken<BaseResult<DeviceModel>>() {
        }.getType();

        Observable<DeviceModel> observable = request.request(type)
                .flatMap(new Function<Object, Observable<DeviceModel>>() {
                    @Override
                    public Observable<DeviceModel> apply(Object t) throws Exception {
                        BaseResult result = (BaseResult)t;

                        // Only code "0" counts as success. Any other code becomes an Observable
                        // error carrying the server's message.
                        if("0".equals(result.getCode())) {
                            return Observable.just((DeviceModel)result.getData());
                        } else {
                            return Observable.error(new Throwable(result.getMsg()));
                        }
                    }
                });

        observable.subscribe(new ApiCallbackSubscriber<DeviceModel>(new ACallback<DeviceModel>() {
            @Override
            public void onSuccess(DeviceModel data) {
                handleModel(data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                ViseLog.i(errMsg);
                view.showIdle();
                view.showCode(1);
                view.showMessage(context.getString(R.string.deviceSettingSoftWareUpdatingFialedContent));
            }

            public void handleModel(DeviceModel model) {
                ViseLog.i(model.toString());
                String version = VersionUtil.normalizeVersion(model.getDeviceVersion());
                finishUpdate(version);
            }
        }));
    }

    private void finishUpdate(final String rawVersion) {
        // Versions from both the device reply and the server pass through normalizeVersion here,
        // so the comparison uses one format.
        final String version = VersionUtil.normalizeVersion(rawVersion);
        final String currentVersion = device.getDevice().getDeviceVersion();
        ViseLog.e("Update finished. currentVersion : " + currentVersion + " versionStr : " + version);
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.showIdle();
                // Success only when a version was obtained and it differs from the version
                // recorded before the update. An empty or unchanged version is reported as a
                // failure with code 1.
                if (!StringUtil.isEmpty(version) && !version.equals(currentVersion)) {
                    view.showMessage(context.getString(R.string.deviceSettingSoftWareUpdatingFinishedContent));
                } else {
                    view.showCode(1);
                    view.showMessage(context.getString(R.string.deviceSettingSoftWareUpdatingFialedContent));
                }
            }
        });
    }

    /**
     * Connection state 1 counts as online. Any other state schedules device.restart on the IOTC
     * executor and reports offline for this tick.
     */
    private boolean isDeviceOnline() {
        boolean isOnline = false;

        int connStatus = device.getConnectionState();

        if (connStatus == 1) {
            isOnline = true;
        } else {// 尝试在线
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    device.restart();
                }
            });
        }

        return isOnline;
    }

    /**
     * 设备下载固件的进度百分比
     *
     * @param percent 0~100
     */
    private void onDownloadPercent(int percent) {
        // Example: 37 becomes 0.37 for the progress view, and 100 becomes exactly 1.0, which the
        // view treats as download finished.
        float rate = ((float) percent) / 100;
        ViseLog.i("--------- DownLoadPercent------------------ downLoadPercent = " + rate);
        view.showProgress(rate);
        if (percent == 100) { // 下载完成, 发送安装命令
            // Pending progress queries are dropped before the install command so it does not wait
            // behind them.
            commander.clearAllRequests();
            downloadTimer.cancel();
            sendInstallCommand();
            return;
        }

        // 900 queries at 3 s each is about 45 minutes. Past that, the download is reported as
        // failed with code 0.
        if (sendCount > 900) {
            downloadTimer.cancel();
            view.showCode(0);
            view.showTitle(context.getString(R.string.deviceSettingSoftWareUpdatingDownloadFailedContent));
        }
    }

    /**
     * 发送安装命令
     */
    private void sendInstallCommand() {
        byte[] data = new byte[8];
        // The install request is an 8-byte payload with byte 0 set to 1.
        data[0] = 1;
        commander.sendCommand(channel, 45087, 45087, data, new CommandCallback() {
            @Override
            public int onCommandResult(int channel, String from, int command, byte[] data) {
                int ret = -1;

                if (FirmwareUpdater.this.deviceUid.equals(from)) {
                    if (command == 45087) {
                        // 响应成功
                        ret = -1;
                    }
                }

                return ret;
            }

            @Override
            public void onCommandError(String requestId) {
                view.showTitle(context.getString(R.string.deviceSettingSoftWareUpdatingFialedContent));
                ViseLog.i("Get download progress error.");
            }
        });
    }

    public void setView(DeviceSettingContract.ParamSettingView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Commands, the HTTP request and all timers are stopped and the timers nulled, so none of
        // them call back into the released view.
        if (commander != null) {
            commander.clearAllRequests();
        }
        ViseHttp.cancelTag(requestTag);

        if (versionTimer != null) {
            versionTimer.cancel();
            versionTimer = null;
        }

        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if (view != null) {
            view = null;
        }
    }
}
