/*
 * Drives the phone side of a device firmware update through its command channel and reports each
 * phase to an UpdateListener. requestDownload polls the device for its download percent and, once
 * the device reports 100, sends the start-upgrade command. startWaiting is a separate entry point
 * that counts off a fixed wait and then hands over to waitForOnline. waitForOnline drops the
 * connection and polls until the device is connected again, then reads its version; if that query
 * fails, it reads the version from the server's device record instead. The three CountdownTimers
 * and the counters are shared state between the phases, and release stops all of them.
 */
package com.briririo.smarthome.business.devicesetting.updatesoftware;

import android.content.Context;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.google.gson.reflect.TypeToken;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class SoftwareUpdater {

    private String deviceUid;
    private CountdownTimer downloadTimer;
    /**
     * Ids of progress requests sent since the last reply or error. More than three waiting means
     * the channel is backed up, so its queue is flushed.
     */
    private List<String> pendingRequests;
    private UpdateListener listener;
    /**
     * Number of progress ticks in the current download poll; past 900 the download is reported as
     * timed out.
     */
    private int sendCount;
    private CountdownTimer waitTimer;
    private CountdownTimer onlineTimer;
    /**
     * Counter shared by two phases: the fixed wait adds 2 per tick, and the online check adds 1
     * per attempt. It is reset to 0 between them.
     */
    private int elapsedSeconds;
    private int downloadPercent;
    private DeviceConnection device;
    private IotcCommandChannel session;
    private Context context;
    /**
     * Tag for the server version request, so each new request cancels the one before it.
     */
    private final String requestTag = "req_tag_device_info";

    public SoftwareUpdater(Context context, DeviceConnection device) {
        downloadTimer = new CountdownTimer();
        waitTimer = new CountdownTimer();
        onlineTimer = new CountdownTimer();
        elapsedSeconds = 0;
        downloadPercent = 0;
        this.context = context;
        this.device = device;
        deviceUid = device.getDeviceId();
        session = device.getAudioController();
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Restarts the progress poll from zero. Each tick first reports the percent from the previous
     * reply and only then sends a new request with an empty 8-byte payload.
     */
    public void requestDownload(int intervalTime) {
        downloadTimer.cancel();
        pendingRequests = new ArrayList<>();
        sendCount = 0;
        downloadPercent = 0;
        downloadTimer.schedule(3 * 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long tick) {
                if (pendingRequests.size() > 3) {
                    session.clearAllRequests();
                    pendingRequests.clear();
                    ViseLog.e("命令阻塞，开始清空");
                }
                sendCount++;
                // Because the stored percent is reported before asking again, a reply of 100 is
                // acted on at the next tick. onDownloadPercent cancels this timer at 100 or once
                // 900 sends are exceeded.
                onDownloadPercent(downloadPercent);
                if (downloadPercent == 100) {
                    return;
                }
                byte[] upgradeDate = new byte[8];
                pendingRequests.add("45086" + sendCount);
                ViseLog.e("这是第 " + sendCount + " 次发送");
                session.sendCommand(device.getChannelId(), 45086, 45086, upgradeDate, new CommandCallback() {
                    @Override
                    public int onResponse(int avIndex, String deviceID, int command, byte[] data) {
                        if (deviceUid.equals(deviceID) && command == 45086) {
                            pendingRequests.clear();
                            // The first reply byte is taken as the percent; for example, a byte of
                            // 45 is reported as 0.45 on the next tick.
                            downloadPercent = data[0];
                            return -1;
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String error) {
                        // An error also empties the pending list, so a failing channel alone does
                        // not trigger the flush.
                        pendingRequests.clear();
                        ViseLog.i("Get download progress error.");
                    }
                });
            }
        });
    }

    public void startWaiting() {
        waitTimer.cancel();
        elapsedSeconds = 0;
        waitTimer.schedule(1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long tick) {
                // Adds 2 per tick, so the limit of 180 is reached on the 90th tick. At 90 the
                // reported fraction is 90 / 180 = 0.5.
                elapsedSeconds += 2;
                if (elapsedSeconds >= 3 * 60) {
                    waitTimer.cancel();
                    // Reset so that waitForOnline counts its attempts from 0.
                    elapsedSeconds = 0;
                    ViseLog.e("Device[" + device.getDevice().getDeviceName() + "]等待更新时间结束，开始进入检查在线状态");
                    waitForOnline();
                } else {
                    ViseLog.i("Device[" + device.getDevice().getDeviceName() + "]-----------updateTime------  updateTime = " + elapsedSeconds);
                    float tempProgess = (float) elapsedSeconds / (3 * 60);
                    listener.onWaitProgress(tempProgess);
                }
            }
        });
    }

    private void waitForOnline() {
        onlineTimer.cancel();
        // The current connection is dropped first, so the device must come back through
        // isDeviceOnline's restart calls before it is queried.
        device.disconnect();
        onlineTimer.scheduleWithDelay(2000,10 * 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long tick) {
                elapsedSeconds++;
                // Queries are sent only on the first 14 ticks, and only when the device reports
                // itself connected. isDeviceOnline also schedules a restart when it is not
                // connected.
                if (elapsedSeconds < 15 && isDeviceOnline()) {
                    byte[] toXGetDeviceInfo = new byte[8];
                    session.sendCommand(device.getChannelId(), 45064, 45064, toXGetDeviceInfo, new CommandCallback() {
                        @Override
                        public int onResponse(int avIndex, String deviceID, int command, byte[] data) {
                            // release nulls this timer, so replies that arrive after release are
                            // ignored.
                            if (onlineTimer == null) {
                                return -1;
                            }
                            if (deviceUid.equals(deviceID) && command == 45064) {
                                onlineTimer.cancel();
                                byte[] versionBytes = new byte[64];
                                // The version is the 64 bytes at offsets 128 to 191 of the reply.
                                System.arraycopy(data, 128, versionBytes, 0, versionBytes.length);
                                String version = VersionUtil.bytesToString(versionBytes);
                                onVersionReceived(version);
                                return -1;
                            }
                            return -1;
                        }

                        @Override
                        public void onError(String error) {
                            if (onlineTimer == null) {
                                return;
                            }
                            // A failed device query falls back to the server's device record for
                            // the version.
                            onlineTimer.cancel();
                            ViseLog.i("Get Version error from device.");
                            requestVersion();
                        }
                    });
                }
                // After 15 ticks without a version, the check stops and reports no update on the
                // UI thread.
                if (elapsedSeconds >= 15) {
                    onlineTimer.cancel();
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNoUpdate();
                        }
                    });
                }
            }
        });
    }

    private void requestVersion() {
        ViseHttp.cancelTag(requestTag);
        // Fetches the device record by its pid, using the cached token, and always goes to the
        // network rather than the cache.
        ViseHttp.POST("/api/userdevice/detail/" + device.getDevice().getPid())
                .tag(requestTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .cacheMode(CacheMode.ONLY_REMOTE)
                .<BaseResult<DeviceModel>>request(new TypeToken<BaseResult<DeviceModel>>() {
                }.getType())
                .flatMap(new Function<BaseResult<DeviceModel>, Observable<DeviceModel>>() {
                    @Override
                    public Observable<DeviceModel> apply(final BaseResult<DeviceModel> ba) throws Exception {
                        // Any code other than "0" becomes an error, which reaches onFail and is
                        // reported as no update.
                        if (!"0".equals(ba.getCode())) {
                            return Observable.error(new Throwable(ba.getMsg()));
                        }
                        return Observable.just(ba.getData());
                    }
                })
                .subscribe(new ApiCallbackSubscriber(new ACallback<DeviceModel>() {
                    @Override
                    public void onSuccess(DeviceModel data) {
                        ViseLog.i(data.toString());
                        final String versionName = VersionUtil.formatVersion(data.getDeviceVersion());
                        onVersionReceived(versionName);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.i(errMsg);
                        listener.onNoUpdate();
                    }
                }));
    }

    /**
     * Compares the formatted version with the one stored in the device model. A non-empty version
     * that differs counts as new, for example "1.2.0" against "1.1.0"; an empty or equal one
     * reports no update.
     */
    private void onVersionReceived(String version) {
        final String currentVersion = device.getDevice().getDeviceVersion();
        final String versionStr = VersionUtil.formatVersion(version);
        ViseLog.e("Device[" + device.getDevice().getDeviceName() + "] Update finished. currentVersion : " + currentVersion + " versionStr : " + versionStr);
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!StringUtil.isEmpty(versionStr) && !versionStr.equals(currentVersion)) {
                    listener.onNewVersionFound(versionStr);
                } else {
                    listener.onNoUpdate();
                }
            }
        });
    }

    private boolean isDeviceOnline() {
        // State 1 counts as connected. Any other state schedules device.restart on the IOTCManager
        // executor and reports offline for this tick.
        if (device.getConnectionState() == 1) {
            // 在线，获取版本号
            return true;
        } else { // 离线，继续检测多少次在线
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    device.restart();
                }
            });
            return false;
        }
    }

    private void onDownloadPercent(int progress) {
        // Maps 0 to 100 onto a 0 to 1 fraction; for example, 45 becomes 0.45.
        float tempProgess = (float) progress / 100;
        ViseLog.i("Device[" + device.getDevice().getDeviceName() + "]--------- DownLoadPercent------------------ downLoadPercent = " + tempProgess);
        listener.onDownloadProgress(tempProgess);
        // At 100, queued requests are dropped and the poll is stopped before the start command
        // goes out, so no further progress requests follow it.
        if (progress == 100) {
            session.clearAllRequests();
            downloadTimer.cancel();
            sendStartUpgrade();
        } else if (sendCount > 900) {
            downloadTimer.cancel();
            listener.onTimeout();
        }
    }

    private void sendStartUpgrade() {
        // Start command payload: 8 bytes, with the first byte set to 1.
        byte[] upgradeData = new byte[8];
        upgradeData[0] = 1;
        session.sendCommand(device.getChannelId(), 45087, 45087, upgradeData, new CommandCallback() {
            @Override
            public int onResponse(int avIndex, String deviceID, int command, byte[] data) {
                if (deviceUid.equals(deviceID) && command == 45087) {
                    //success
                    return -1;
                }
                return -1;
            }

            @Override
            public void onError(String error) {
                // Only a send error is reported; a reply needs no action.
                listener.onNoUpdate();
                ViseLog.i("Get download progress error.");
            }
        });
    }

    /**
     * Stops every phase and flushes the command queue. The timers are nulled, so the start methods
     * must not be called again on this instance, and late online-check callbacks see null and
     * return.
     */
    public void release() {
        if (session != null) {
            session.clearAllRequests();
        }
        if (onlineTimer != null) {
            onlineTimer.cancel();
            onlineTimer = null;
        }
        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
    }
}
