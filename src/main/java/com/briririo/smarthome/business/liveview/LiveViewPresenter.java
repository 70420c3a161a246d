/*
 * Drives one camera's live and playback screen. It binds a DeviceConnection, found by id, to a
 * video container, sends user actions (retry, seek, talk, siren, preset calibration, screenshot,
 * volume) to the device as numbered control commands, and pushes the results back to an
 * AbsLiveView. Frame callbacks in onFrameInfo carry the device clock and UTC offset, which drive
 * the timeline position, a periodic reload of the day's event list and a one-second watchdog that
 * restarts the connection when the frame sequence stops advancing. Connection callbacks handle
 * reconnect attempts, a duplicate-channel check and a firmware check against a web service and the
 * version the device reports. attachView sets the view that releaseView later clears, and most
 * callbacks check it for null because replies can land after release.
 */
package com.briririo.smarthome.business.liveview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.briririo.cameramodule.callback.AudioCallback;
import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.callback.ConnectionStatusListener;
import com.briririo.cameramodule.callback.EventListCallback;
import com.briririo.cameramodule.callback.ResultCallback;
import com.briririo.cameramodule.callback.StreamStatusCallback;
import com.briririo.cameramodule.camera.AudioController;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.EventListQuery;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.manager.AudioDevice;
import com.briririo.cameramodule.manager.CameraManager;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.resp.EventPosinfo;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.business.devicesetting.updatesoftware.UpdateSoftWareActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.business.workbench.WorkBenchActivity;
import com.briririo.smarthome.framework.constant.AppConstants;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.api.AppApiService;
import com.briririo.smarthome.framework.network.response.FirmwareUpdateResp;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.DateFormatUtil;
import com.briririo.smarthome.framework.util.DateTimeUtil;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.tutk.IOTC.AVAPIs;
import com.vise.log.ViseLog;
import com.vise.utils.assist.DateUtil;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.request.RetrofitRequest;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LiveViewPresenter implements CameraEventListener, ConnectionStatusListener {
    /**
     * Set by attachView and cleared by releaseView; device callbacks check it for null because
     * command and stream replies can arrive after the screen is released.
     */
    protected AbsLiveView liveView;
    public Context context;
    /**
     * Looked up from DeviceManager by the model's device id in the constructor; every command,
     * stream start, channel stop and restart in this class goes through it.
     */
    protected DeviceConnection cameraDevice;
    /**
     * Shared by requestEventList, stopStreamThenQuery and sendEventQuery; its isQuerying flag is
     * what stops a second event query from starting while one is pending.
     */
    private EventListQuery eventQuery;
    private FrameLayout videoContainer;
    /**
     * The constructor's values are replaced by adjustScreenSize with the real display size before
     * the video view is created.
     */
    private int shortSide;
    private int longSide;
    /**
     * Tag attached to the firmware check request so that a repeated check cancels the pending one
     * first.
     */
    private final String checkUpdateTag = "req_tag_checkupdate";
    /**
     * Device clock in seconds of the last frame that moved the timeline; zero means no frame has
     * been seen yet, which makes onFrameInfo run its first-frame setup.
     */
    protected long lastFrameTime;
    /**
     * Device clock in seconds of the last event list reload or seek; onFrameInfo reloads events
     * once frame time passes this by more than eventIntervalSeconds.
     */
    private long lastSeekTime = 0L;
    /**
     * Watchdog sequence numbers: onFrameInfo writes the newest into lastFrameSeq and the timer
     * copies it into prevFrameSeq when they differ. Both being zero marks a reset watchdog that
     * the next frame starts again.
     */
    private int lastFrameSeq;
    private int prevFrameSeq;
    /**
     * Consecutive one-second ticks without a new frame sequence; reaching noVideoLimit restarts
     * the connection.
     */
    private int noVideoCounter = 0;
    private CountdownTimer noVideoTimer = new CountdownTimer();
    /**
     * When true, live mode skips the periodic event reloads and checkFirmwareUpdate returns at
     * once.
     */
    private boolean keepAlive;
    private FirmwareUpdateResp firmwareUpdateResp;
    private TimeZone currentZone = null;  // local live or playback timezone
    /**
     * Bounds of the current day in currentZone, recomputed on the first frame and on a zone
     * change; requestEventList divides them by 1000, so they are treated as milliseconds.
     */
    private long dayStartTime;
    private long dayEndTime;


    /**
     * Number of watchdog ticks, one per 1000 ms, without a new frame before a restart, so about
     * ten seconds of frozen video.
     */
    private final int noVideoLimit = 10;
    /**
     * Minimum device-clock gap in seconds between two automatic event list reloads.
     */
    private final int eventIntervalSeconds = 30;

    /**
     * Built in detachView and used only for starting and stopping talk; control commands go
     * through the connection's own getAudioController instead.
     */
    private AudioController cameraControl;
    private final int reconnectLimit = 2;
    /**
     * Shows the loading state 60000 ms after startIdleTimer; cancelIdleTimer cancels it and clears
     * the field.
     */
    private CountdownTimer idleTimer;
    /**
     * Used by requestStreamStart to stop the siren animation 6000 ms after a confirmed reply;
     * cancelled before each reuse and in releaseView.
     */
    private CountdownTimer reconnectTimer;
    /**
     * While set, onFrameInfo skips timeline seeks; sendEventQuery clears it on any reply that
     * carries events.
     */
    private boolean noEvents = false;  // set when the device reports no events
    /**
     * Reconnect attempts made after failed-connection callbacks; reset to 0 on a successful
     * connection, and once it reaches 5 the view shows offline instead.
     */
    int connectFailCount = 0;
    private TimeZone deviceZone = null;   // use this value in playback operation.
    /**
     * Quality byte passed to startTalk when the talkback flag is false; the true case uses 3.
     */
    public byte defaultStreamType = 1;
    /**
     * Phone's current UTC offset in seconds, captured once here; onFrameInfo falls back to it when
     * the device reports an offset beyond twelve hours either way.
     */
    private int timezoneOffsetSeconds;

    /**
     * Requires the context to be an Activity, since adjustScreenSize casts it, and
     * DeviceManager.findDevice must return a connection because detachView uses it at once.
     */
    public LiveViewPresenter(Context context, DeviceModel deviceModel, FrameLayout videoContainer, int shortSide, int longSide, boolean keepAlive) {
        this.context = context;
        cameraDevice = DeviceManager.findDevice(deviceModel.getDeviceId());
        eventQuery = new EventListQuery();
        this.videoContainer = videoContainer;
        this.shortSide = shortSide;
        this.longSide = longSide;
        this.keepAlive = keepAlive;
        timezoneOffsetSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        detachView();
    }

    /**
     * Measures the screen, creates the video view in the container with this presenter as frame
     * listener (passing false where startStream passes AppConstants.hardDecode), then builds the
     * talk controller.
     */
    private void detachView() {
        adjustScreenSize();
        cameraDevice.getVideoController().initVideoView(context, false, videoContainer, this, shortSide, longSide);
        cameraControl = new AudioController(context, cameraDevice);
    }

    /**
     * 重新测量视频宽高 shortSide 视频短边 longSide 视频长边
     */
    private void adjustScreenSize() {
        // getRealSize includes the system bars; for example a 1080 x 2340 display gives shortSide
        // 1080 and longSide 2340 in either orientation, so rotation does not swap them.
        Point point = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(point);
        if (point.x > point.y) {
            shortSide = point.y;
            longSide = point.x;
        } else {
            shortSide = point.x;
            longSide = point.y;
        }
    }


    /**
     * Recreates the video view only if none exists, this time with the hard-decode setting, then
     * starts the status reporter; stopStream stops only that reporter and keeps the view.
     */
    public void startStream() {
        if (cameraDevice.getVideoController().getVideoView() == null) {
            cameraDevice.getVideoController().initVideoView(context, AppConstants.hardDecode, videoContainer, this, shortSide, longSide);
        }
        cameraDevice.getStatusReporter().start();
    }

    public void stopStream() {
        cameraDevice.getStatusReporter().stop();
    }

    /**
     * Shows loading, then acts on the connection state: in state 1, logged elsewhere as connected,
     * it stops the status channel and starts a live stream; in state 4, logged as a failed
     * connection, it restarts the connection on the IOTCManager executor rather than the calling
     * thread. Any other state only leaves the loading view up.
     */
    public void retryConnect() {
        liveView.showLoading();
        if (cameraDevice.getConnectionState() == 1) {
            cameraDevice.getStatusReporter().stopChannel(cameraDevice.getChannelId());
            cameraDevice.getVideoController().startLiveStream(cameraDevice, new StreamStatusCallback() {
                @Override
                public void onStreamStarted(boolean success) {
                    // The stream result can arrive after releaseView, so the view is checked
                    // before use.
                    if (liveView == null) {
                        return;
                    }
                    if (!success) {
                        liveView.showOffline();
                    } else {
                        liveView.showLoading();
                    }
                }
            });
        } else if (cameraDevice.getConnectionState() == 4) {
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    ViseLog.e("start LiveView Show fail try to reconnect");
                    cameraDevice.restart();
                }
            });
        }
    }

    /**
     * Removes any earlier callback for command 45116 so that only this request's handler answers,
     * then sends a 12-byte zero body. The first reply byte picks the action: 5, 6 and 7 clean the
     * combined, video-only or audio-only AV buffers, as the logs name them, and reset the video
     * buffer; 3 and 4 are passed to the caller's callback; other values and a null reply are
     * ignored. Every branch returns -1.
     */
    public void checkDeviceStatus(final CommandCallback callback) {
        cameraDevice.getAudioController().removeCallback(45116);
        byte[] body = new byte[12];
        cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45116, 45116,
                body, new CommandCallback() {
                    @Override
                    public int onResponse(int sessionId, String deviceId, int ioCtrlType, byte[] data) {
                        if (data == null) {
                            return -1;
                        } else {
                            if (data[0] == 5) {
                                AVAPIs.avClientCleanBuf(cameraDevice.getChannelId());
                                cameraDevice.getVideoController().resetBuffer(-1);
                                ViseLog.e("Clean Video and Audio Buffer");
                                return -1;
                            } else if (data[0] == 6) {
                                AVAPIs.avClientCleanVideoBuf(cameraDevice.getChannelId());
                                cameraDevice.getVideoController().resetBuffer(-1);
                                ViseLog.e("Clean Video Buffer");
                                return -1;
                            } else if (data[0] == 7) {
                                AVAPIs.avClientCleanAudioBuf(cameraDevice.getChannelId());
                                cameraDevice.getVideoController().resetBuffer(-1);
                                ViseLog.e("Clean Audio Buffer");
                                return -1;
                            } else if (data[0] == 3) {
                                if (callback != null) {
                                    callback.onResponse(sessionId, deviceId, ioCtrlType, data);
                                }
                            } else if (data[0] == 4) {
                                if (callback != null) {
                                    callback.onResponse(sessionId, deviceId, ioCtrlType, data);
                                }
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String deviceId) {
                        ViseLog.e("Get device status error.");
                    }
                });
    }

    /**
     * 查询设备状态并切换显示模式
     */
    public void queryDeviceState() {
        // Only sent while the connection is in state 1; in any other state the display mode is
        // left as is.
        if (cameraDevice.getConnectionState() == 1) {
            byte[] body = new byte[12];
            cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45102,
                    45102, body, new CommandCallback() {
                        @Override
                        public int onResponse(int sessionId, String deviceId, int ioCtrlType, byte[] data) {
                            if (data == null || liveView == null) {
                                return -1;
                            } else {
                                // The first reply byte is handed to the view unchanged as the
                                // display mode.
                                byte mode = data[0];
                                liveView.switchDisplayMode(mode);
                                return -1;
                            }
                        }

                        @Override
                        public void onError(String deviceId) {
                            ViseLog.e("Get device status error.");
                        }
                    });
        }
    }


    @Override
    public void onFrameInfo(int sec, float timezone, final byte mode, byte source, int frameSequence) {
        if (sec <= 0 || liveView == null) {
            return;
        }
        // An offset beyond 43200 s is treated as invalid and replaced by the phone's offset. For
        // mode 0 the device zone is rebuilt whenever its raw offset in milliseconds differs from
        // timezone * 1000; for example timezone 28800 expects a raw offset of 28800000.
        if (Math.abs(timezone) > 12 * 3600) timezone = timezoneOffsetSeconds;

        // update ui by device timezone
        if (mode == 0 && (deviceZone == null || deviceZone.getRawOffset() != timezone * 1000)) {
            deviceZone = DateTimeUtil.getTimeZone((int) timezone);
        }

        // First-frame setup runs when no frame has been seen or currentZone no longer matches the
        // reported offset. Both time marks and both sequence numbers start from this frame, so the
        // interval checks and the watchdog count from here.
        if (lastFrameTime == 0 || (currentZone != null && currentZone.getRawOffset() != timezone * 1000)) {
            lastSeekTime = lastFrameTime = sec;
            prevFrameSeq = frameSequence;
            lastFrameSeq = frameSequence;
            // Whole-hour offsets build the zone directly. Other offsets, such as 19800 (5 h 30
            // min), reuse deviceZone, then the view's zone, then the phone's current offset, and
            // those last two fallbacks are also stored in deviceZone.
            if (timezone % 3600 == 0) {
                currentZone = DateTimeUtil.getTimeZone((int) timezone);
            } else {
                if (deviceZone != null) {
                    currentZone = deviceZone;
                } else {
                    if (liveView.getTimeZone() != null) {
                        currentZone = deviceZone = liveView.getTimeZone();
                    } else {
                        currentZone = deviceZone = DateTimeUtil.getTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
                    }

                }
            }
            // Day bounds follow currentZone, so a zone change also moves the event query window.
            dayStartTime = DateTimeUtil.getDayStart(currentZone);
            dayEndTime = DateTimeUtil.getDayEnd(currentZone);

            startNoVideoTimer();
            liveView.initTimeZones(currentZone, deviceZone, dayStartTime, dayEndTime);
            ViseLog.e("Receive First Frame Video Data");
        } else {
            // Both sequences at zero means the watchdog was reset by a restart, stream switch,
            // seek or cancelNoVideoWatch, so the first frame afterwards starts it again.
            if (prevFrameSeq == 0 && lastFrameSeq == 0) {
                startNoVideoTimer();
                ViseLog.i("重新启动无视频流定时计时");
            }
            // Stored before the stream-mode check below, so frames of another mode still count as
            // progress for the watchdog.
            lastFrameSeq = frameSequence;

            long timeInterval = Math.abs(sec - lastFrameTime);
            // Frames whose mode differs from the controller's current stream mode do not move the
            // timeline or signal readiness.
            if (cameraDevice.getVideoController().getStreamMode() != mode) return;

            // Drift under 2 s is ignored; larger gaps seek the timeline to the frame time in
            // milliseconds unless the device reported no events. Example: with lastFrameTime 1000,
            // sec 1005 seeks to 1005000, while sec 1100 is a 100 s jump that only resets both
            // marks and returns before any ready callback.
            if ((int) timeInterval >= 2 && !noEvents) {
                if (timeInterval > 1 * 60) {    // most stutter 1 minute
                    lastFrameTime = sec;
                    lastSeekTime = sec;
                    return;
                }
                liveView.seekTimeLine(sec * 1000L);
                lastFrameTime = sec;
            }

            if (mode == 0) {
                liveView.onLiveReady();
            } else if (mode == 1) {
                liveView.hideLoadingAfterEvents();
            }

            // Periodic reloads apply to live mode when keepAlive is off, and to playback only
            // while the frame falls on today in the device zone. Example: with lastSeekTime 1000
            // the first reload comes at a frame with sec 1031, the next after 1061.
            if ((mode == 0 && !keepAlive)
                    || (mode == 1 && DateTimeUtil.isToday(deviceZone, sec * 1000L))) {
                if (sec - lastSeekTime > eventIntervalSeconds) {
                    lastSeekTime = sec;
                    liveView.setLoadingVisibility(View.VISIBLE);
                    // Uses the day bounds and zones fixed at first-frame setup; the result hides
                    // loading and hands the list and the playback flag (mode == 1) to the view.
                    requestEventList(dayStartTime, dayEndTime, currentZone, deviceZone, new EventListCallback() {
                        @Override
                        public void onEventList(List<EventPosinfo> posinfoList, boolean noEvent, boolean seekEnd) {
                            liveView.setLoadingVisibility(View.GONE);
                            liveView.showEventList(posinfoList, noEvent);
                            liveView.updatePlaybackUi(mode == 1, noEvent);
                        }
                    });
                }
            }
        }
    }

    /**
     * 开启无视频计时
     */
    private void startNoVideoTimer() {
        // Cancels any running watchdog so only one ticks at a time. It is not started while
        // WorkBenchActivity reports itself inactive, and each tick cancels it if that flag drops.
        if (noVideoTimer != null) {
            noVideoTimer.cancel();
        }
        if (!WorkBenchActivity.isActive)
            return;
        noVideoTimer.interval(1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long time) {
                if (!WorkBenchActivity.isActive) {
                    noVideoTimer.cancel();
                    return;
                }
                // The limit is checked before this tick is counted, so a stall is acted on at the
                // tick after the counter reaches noVideoLimit. A pending event query is stopped,
                // the talk animation ends, the connection restarts and the sequences are zeroed so
                // the next frame starts the watchdog again.
                if (noVideoCounter >= noVideoLimit) {
                    noVideoTimer.cancel();
                    liveView.showLoading();
                    if (eventQuery.isQuerying()) {
                        eventQuery.stopQuery();
                        liveView.setLoadingVisibility(View.GONE);
                    }
                    liveView.stopTalkAnim();
                    cameraDevice.restart();
                    prevFrameSeq = 0;
                    lastFrameSeq = 0;
                    noVideoCounter = 0;
                    ViseLog.e("NO Video Stream " + noVideoLimit + "s try to Reconnect");
                }
                // Equal sequences mean no frame arrived since the previous tick; any change
                // records the new sequence and clears the count.
                if (prevFrameSeq - lastFrameSeq == 0) {
                    noVideoCounter++;
                } else {
                    prevFrameSeq = lastFrameSeq;
                    noVideoCounter = 0;
                }
            }
        });
    }

    /**
     * Only one event query runs at a time. The query helper receives the bounds in seconds and the
     * device zone, while the command packet is built from the millisecond bounds in the current
     * zone.
     */
    public void requestEventList(long dayStartTime, long dayEndTime, TimeZone currentTimeZone, TimeZone deviceTimeZone, EventListCallback callback) {
        if (eventQuery.isQuerying()) {
            ViseLog.i("Event list is requesting.");
            return;
        }
        eventQuery.startQuery(dayStartTime / 1000, dayEndTime / 1000, deviceTimeZone, callback);
        sendEventQuery(dayStartTime, dayEndTime, callback, currentTimeZone);
    }

    /**
     * Sends the time range as command 45088, and each reply is handled as one packet of the list.
     * Nothing is collected when the caller passes a null callback, and replies shorter than 4
     * bytes are dropped.
     */
    public void sendEventQuery(final long dayStartTime, final long dayEndTime, final EventListCallback callback, TimeZone timeZone) {
        byte[] startTimePacket = IOContolRef.TimeRangePacket.build(dayStartTime, dayEndTime, timeZone);
        cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45088,
                45088, startTimePacket, new CommandCallback() {
                    @Override
                    public int onResponse(int sessionId, String deviceId, int ioCtrlType, byte[] data) {
                        if (callback != null) {
                            if (data == null || data.length < 4) {
                                return -1;
                            }
                            // A zero in byte 3 means the device has no events: noEvents is set,
                            // the callback gets a null list, the query stops and the live view
                            // refreshes.
                            if (data[3] == 0) {
                                noEvents = true;
                                callback.onEventList(null, false, false);
                                eventQuery.stopQuery();
                                if (liveView != null) {
                                    liveView.refreshLive();
                                }
                                return -1;
                            }
                            noEvents = false;
                            // Byte 2 is an entry count and the packet is 8 header bytes plus 12
                            // per entry, so a count of 3 copies the first 44 bytes; a negative
                            // count or a length past the reply drops it.
                            int packetLength = data[2] * 12 + 8;
                            if (data[2] < 0 || packetLength > data.length) {
                                return -1;
                            }
                            byte[] packet = new byte[packetLength];
                            System.arraycopy(data, 0, packet, 0, packet.length);
                            eventQuery.addPacket(packet);
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String deviceId) {
                        // A send failure refreshes the live view.
                        if (liveView != null) {
                            liveView.refreshLive();
                        }
                    }
                });
    }

    /**
     * 自动开启视频流
     */
    public void switchToLiveStream() {
        // Works like retryConnect, but when connected it also stops the watchdog before switching.
        // On the stream result it zeroes the frame counters so the next frame restarts the
        // watchdog, and on success it asks the view to reload timeline events.
        liveView.showLoading();
        if (cameraDevice.getConnectionState() == 1) {
            cancelNoVideoTimer();
            cameraDevice.getStatusReporter().stopChannel(cameraDevice.getChannelId());
            cameraDevice.getVideoController().startLiveStream(cameraDevice, new StreamStatusCallback() {
                @Override
                public void onStreamStarted(boolean success) {
                    if (liveView == null) {
                        return;
                    }
                    resetVideoCounters();
                    if (!success) {
                        liveView.showOffline();
                    } else {
                        liveView.showLoading();
                        liveView.queryTimeLineEvents();
                    }
                }
            });
        } else if (cameraDevice.getConnectionState() == 4) {
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    cameraDevice.restart();
                    ViseLog.e("switch To LiveView Show fail try to reconnect");
                }
            });
        }
    }

    private void cancelNoVideoTimer() {
        if (noVideoTimer != null) {
            noVideoTimer.cancel();
        }
    }

    /**
     * Zeroing both sequences is the signal onFrameInfo uses to start the watchdog again.
     */
    private void resetVideoCounters() {
        prevFrameSeq = 0;
        lastFrameSeq = 0;
        noVideoCounter = 0;
    }

    /**
     * 检查当前设备是否有新版本
     */
    public void checkFirmwareUpdate(DeviceModel device, boolean keepAlive) {
        // Skipped when keepAlive is set, when the device is not in state 1 and when no account is
        // cached. The params carry the device uid, the formatted version, the country from cache
        // or locale, and the account in email or mobile by StringUtil.isEmail, with the other left
        // empty.
        if (keepAlive || cameraDevice.getConnectionState() != 1) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", device.getDeviceId());
        params.put("version", VersionUtil.formatVersion(device.getDeviceVersion()));
        SpCache spCache = new SpCache(context, "sp_userinfo_account");
        params.put("country", spCache.get("sp_vlaue_countryid", Locale.getDefault().getCountry()));

        String account = spCache.get("sp_vlaue_account", "");
        if (TextUtils.isEmpty(account)) {
            return;
        }
        if (StringUtil.isEmail(account)) {
            params.put("email", account);
            params.put("mobile", "");
        } else {
            params.put("email", "");
            params.put("mobile", account);
        }
        // The base URL comes from a cached OTA address and defaults to AppConfig.appUpdateBaseUrl.
        SpCache cache = new SpCache(context);
        String otaDomain = cache.get("sp_ota_url", AppConfig.appUpdateBaseUrl);
        // Cancelling the tag first lets a repeated call replace a pending check. The request runs
        // on the io scheduler and its result is delivered on the Android main thread.
        ViseHttp.cancelTag(checkUpdateTag);
        ((RetrofitRequest) ((RetrofitRequest) ViseHttp.RETROFIT().tag(checkUpdateTag))
                .baseUrl(otaDomain)).create(AppApiService.class)
                .getFirmwareUpdate(device.getModelCode(), params)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiCallbackSubscriber(new ACallback<FirmwareUpdateResp>() {
                    @Override
                    public void onSuccess(FirmwareUpdateResp firmwareUpdateResp) {
                        if (firmwareUpdateResp == null || !firmwareUpdateResp.isSuccess()) {
                            return;
                        }
                        // The server's version is formatted the same way as the request version
                        // before it is compared with the version the device itself reports.
                        String deviceVersion = VersionUtil.formatVersion(firmwareUpdateResp.getData().getProductmodel().getVersion());
                        verifyFirmwareVersion(deviceVersion, firmwareUpdateResp);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        ViseLog.i(errMsg);
                    }
                }));
    }

    /**
     * Asks the device for its version with command 45064 and an 8-byte zero body. The reply must
     * match this device and command and hold at least 192 bytes; bytes 128 to 191 carry the
     * version text. Only when the server version is higher is the response stored for
     * openUpdateActivity and the update shown.
     */
    private void verifyFirmwareVersion(final String deviceVersion, final FirmwareUpdateResp resp) {
        byte[] senBuf = new byte[8];
        cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45064, 45064, senBuf,
                new CommandCallback() {

                    @Override
                    public int onResponse(int sessionId, String deviceId, int ioCtrlType, byte[] bs) {
                        if (cameraDevice.getDeviceId().equals(deviceId) && ioCtrlType == 45064) {
                            byte[] tempV = new byte[64];
                            if (bs == null || bs.length < 128 + tempV.length) {
                                return -1;
                            }
                            System.arraycopy(bs, 128, tempV, 0, tempV.length);
                            String currentDeviceVersion = VersionUtil.formatVersion(VersionUtil.bytesToString(tempV));
                            if (!VersionUtil.isVersionHigher(deviceVersion, currentDeviceVersion)) {
                                return -1;
                            }
                            firmwareUpdateResp = resp;
                            if (liveView != null) {
                                liveView.showFirmwareUpdate(firmwareUpdateResp.getData().getProductmodel());
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String s) {
                        ViseLog.i("Get Version error from device.");
                    }
                });
    }

    @Override
    public void onConnectionStatusChanged(DeviceConnection receiveDevice, int connectionState) {
        ViseLog.e("onConnectionStatusChanged ： " + connectionState);
        if (cameraDevice.getDeviceId() == null || !cameraDevice.getDeviceId().equals(receiveDevice.getDeviceId())) {
            return;
        }
        if (connectionState == 1) {
            if (liveView == null || !liveView.getNeedRefresh()) {
                return;
            }
            if (hasDuplicateChannel(receiveDevice)) return;
            if (VersionUtil.isVersionHigher(cameraDevice.getDevice().getDeviceVersion(), AppConstants.DISPLAY_MODE_VERSION)) {
                queryDeviceState();
            }
            connectFailCount = 0;
            liveView.setNeedRefresh(false);
            checkFirmwareUpdate(cameraDevice.getDevice(), keepAlive);
            liveView.resumeAfterBackground();
            ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connected");
        } else if (connectionState == 4) {
            // The first 5 failures each restart the connection on the executor and raise the
            // count; the sixth and any later failure show offline and hide loading.
            if (connectFailCount < 5) {
                liveView.stopTalkAnim();
                liveView.showLoading();
                IOTCManager.executors.execute(new Runnable() {
                    @Override
                    public void run() {
                        cameraDevice.restart();
                    }
                });
                connectFailCount++;
                ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connect failed try reconnect : " + connectFailCount + " 次");
            } else {
                liveView.showOffline();
                liveView.setLoadingVisibility(View.GONE);
                ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connect Failed");
            }
        } else if (connectionState == 5) {
            // Marking the view for refresh makes the following state-1 callback run the full
            // resume path.
            liveView.setNeedRefresh(true);
            liveView.showLoading();
            ViseLog.e("Device " + cameraDevice.getDevice().getDeviceName() + " (" + cameraDevice.getDeviceId() + ") Connecting");
        }
    }

    /**
     * Checks every entry of DeviceManager.localDevices: a different device id with the same
     * channel id is a clash. The connected device is restarted, the first clash ends the loop and
     * true is returned.
     */
    public boolean hasDuplicateChannel(DeviceConnection connectedDevice) {
        boolean channelEqual = false;
        for (DeviceConnection backgroundDevice : DeviceManager.localDevices) {
            if (!connectedDevice.getDeviceId().equals(backgroundDevice.getDeviceId()) && connectedDevice.getChannelId() == backgroundDevice.getChannelId()) {
                channelEqual = true;
                connectedDevice.restart();
                ViseLog.e("Device " + connectedDevice.getDevice().getDeviceName() + " 和 Device " + backgroundDevice.getDevice().getDeviceName() + " 具有相同的channelId:" + connectedDevice.getChannelId());
                break;
            }
        }
        return channelEqual;
    }

    /**
     * Passes the firmware response stored by verifyFirmwareVersion, which stays null until a newer
     * version has been found.
     */
    public void openUpdateActivity(DeviceConnection deviceConnection, boolean isUpgrade) {
        Intent intent = new Intent(context, UpdateSoftWareActivity.class);
        intent.putExtra("device_model", deviceConnection.getDevice());
        intent.putExtra("device_version", firmwareUpdateResp);
        intent.putExtra("is_forupgrade", isUpgrade);
        context.startActivity(intent);
    }

    /**
     * Stops talk through the talk controller; on completion the view's talk state gets the given
     * flag with recording off, and onTalkResult does nothing here.
     */
    public void setAudioEnabled(final boolean talkback) {
        cameraControl.stopTalk(new AudioCallback() {
            @Override
            public void onTalkResult(boolean isRecord) {

            }

            @Override
            public void onTalkStopped(boolean success) {
                if (liveView != null) liveView.updateTalkState(talkback, false);
            }
        }, talkback);
    }

    /**
     * Starts talk through the talk controller. The view animation starts only when the flag is
     * false, and quality is 3 when it is true, otherwise defaultStreamType. Both results are
     * posted to the UI thread and update the view's talk state with the flag.
     */
    public void setVideoQuality(final boolean talkback) {
        if (!talkback) {
            liveView.startTalkAnim();
        }
        byte streamQuality = defaultStreamType;
        if (talkback) streamQuality = (byte) 3;
        cameraControl.startTalk(new AudioCallback() {
            @Override
            public void onTalkResult(final boolean isRecord) {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveView != null) liveView.updateTalkState(talkback, isRecord);
                    }
                });
            }

            @Override
            public void onTalkStopped(boolean success) {
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (liveView != null) liveView.updateTalkState(talkback, false);
                    }
                });
            }
        }, streamQuality, talkback);
    }

    /**
     * lastFrameTime is replaced only when a frame has already been seen, so a zero still triggers
     * first-frame setup in onFrameInfo. A pending event query is abandoned, and lastSeekTime moves
     * to the target, which delays the next periodic reload.
     */
    public void seekPlayback(long time) {
        liveView.showLoading();
        if (lastFrameTime != 0) {
            lastFrameTime = time;
        }
        if (eventQuery.isQuerying()) {
            eventQuery.stopQuery();
            liveView.setLoadingVisibility(View.GONE);
        }
        lastSeekTime = time;
        if (cameraDevice.getConnectionState() == 1) {
            // The watchdog is cancelled for the seek, and the result resets the frame counters.
            // Failure shows offline with the no-video tip. On success a result of 4 switches the
            // view to live and 2 prepares the status reporter and restarts its channel; other
            // values change nothing more.
            cancelNoVideoTimer();
            CameraManager.getInstance().startPlayback(context, cameraDevice, time, new ResultCallback() {
                @Override
                public void onResult(boolean success, Object data) {
                    if (liveView == null) {
                        return;
                    }
                    resetVideoCounters();
                    if (!success) {
                        liveView.showOffline();
                        liveView.showNoVideoTips(true, true);
                    } else {
                        liveView.setTimeLineEnabled(true);
                        if ((Integer) data == 4) {
                            liveView.switchToLive();
                        } else if ((Integer) data == 2) {
                            liveView.showLoading();
                            cameraDevice.getStatusReporter().prepare(context);
                            cameraDevice.getStatusReporter().startChannel(cameraDevice.getChannelId());
                        }
                    }
                }
            });
        } else if (cameraDevice.getConnectionState() == 4) {
            // Same executor restart as retryConnect for state 4.
            IOTCManager.executors.execute(new Runnable() {
                @Override
                public void run() {
                    cameraDevice.restart();
                    ViseLog.e("start Play Back Show fail try to reconnect");
                }
            });
        }
    }


    /**
     * 请求视频轮巡坐标信息
     */
    public void queryPosition(final DeviceConnection deviceConnection) {
        // The dialog opens first in its waiting state with zero values.
        liveView.showContrastDialog(true, (short) 0, (short) 0, (short) 0, (short) 0);
        byte[] body = new byte[12];
        deviceConnection.getAudioController().sendCommand(deviceConnection.getChannelId(), 45063, 45063, body, new CommandCallback() {
            @Override
            public int onResponse(int avIndex, String deviceId, int requestId, byte[] rspBuf) {
                // The reply is read as four shorts at byte offsets 0, 2, 4 and 6 (sub pan, sub
                // tilt, main pan, main tilt), then passed to the dialog in the order main pan, sub
                // pan, sub tilt, main tilt.
                short sub_pan = ByteUtils.readShort(rspBuf, 0);
                short sub_tilt = ByteUtils.readShort(rspBuf, 2);
                short main_pan = ByteUtils.readShort(rspBuf, 4);
                short main_tilt = ByteUtils.readShort(rspBuf, 6);
                if (liveView != null) liveView.showContrastDialog(false, main_pan, sub_pan, sub_tilt, main_tilt);
                return -1;
            }

            @Override
            public void onError(String deviceId) {

            }
        });
    }

    /**
     * 校准轮巡信息
     */
    public void sendPresetPosition(final DeviceConnection deviceConnection, short mainTilt, short mainPan, short subTilt, short subPan) {
        // The packet is built in the order main tilt, main pan, sub tilt, sub pan; the reply and
        // errors are ignored.
        byte[] body = IOContolRef.ShortQuadPacket.build(mainTilt, mainPan, subTilt, subPan);
        deviceConnection.getAudioController().sendCommand(deviceConnection.getChannelId(), 45062, 45062, body, new CommandCallback() {
            @Override
            public int onResponse(int avIndex, String deviceId, int requestId, byte[] rspBuf) {

                return -1;
            }

            @Override
            public void onError(String s) {

            }
        });
    }


    /**
     * Sends command 45112 with byte 0 as the type and byte 1 as the switch, as the inline notes
     * say. A matching reply refreshes live, starts the siren animation and, after cancelling any
     * old timer, schedules stopSireneAnim through CountdownTimer.interval with 6000 ms; an error
     * cancels the timer and stops the animation.
     */
    public void requestStreamStart() {
        byte[] body = new byte[12];
        body[0] = 7;// 类型
        body[1] = 1;// 开关
        cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45112,
                45112, body, new CommandCallback() {
                    @Override
                    public int onResponse(int sessionId, String deviceId, int ioCtrlType, byte[] data) {
                        if (cameraDevice.getDevice().getDeviceId().equals(deviceId) && ioCtrlType == 45112) {
                            if (liveView == null) return -1;
                            liveView.refreshLive();
                            liveView.startSireneAnim();
                            cancelReconnectTimer();
                            reconnectTimer = new CountdownTimer();
                            reconnectTimer.interval(6000L, new CountdownTimer.TickListener() {
                                @Override
                                public void onTick(long time) {
                                    liveView.stopSireneAnim();
                                }
                            });
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String deviceId) {
                        cancelReconnectTimer();
                        if (liveView != null) liveView.stopSireneAnim();
                    }
                });
    }

    /**
     * Refuses to start while a query is pending, and stops the watchdog. The running stream is
     * stopped first: in live mode (stream mode 0) with command 45092, otherwise any pending 45089
     * is cancelled and 45089 is sent with the current time in seconds and flag 1. The event query
     * starts on either reply or error, so a failed stop still loads the list; here the query
     * helper gets currentZone.
     */
    public void stopStreamThenQuery(final long dayStartTime, final long dayEndTime, final TimeZone currentZone, final EventListCallback callback) {
        if (eventQuery.isQuerying()) {
            ViseLog.i("Event list is requesting.");
            return;
        }
        cancelNoVideoTimer();
        if (cameraDevice.getVideoController().getStreamMode() == 0) {
            cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45092, 45092, new byte[12], new CommandCallback() {

                @Override
                public int onResponse(int avIndex, String deviceId, int requestId, byte[] rspBuf) {
                    ViseLog.i("停止实时流视频流成功");
                    eventQuery.startQuery(dayStartTime / 1000, dayEndTime / 1000, currentZone, callback);
                    sendEventQuery(dayStartTime, dayEndTime, callback, currentZone);
                    return -1;
                }

                @Override
                public void onError(String deviceId) {
                    ViseLog.i("停止实时视频流失败");
                    eventQuery.startQuery(dayStartTime / 1000, dayEndTime / 1000, currentZone, callback);
                    sendEventQuery(dayStartTime, dayEndTime, callback, currentZone);
                }
            });
        } else {
            cameraDevice.getAudioController().cancelCommand(45089);
            byte[] recordBody = IOContolRef.TimeBytePacket.build(Calendar.getInstance().getTimeInMillis() / 1000, (byte) 1);
            cameraDevice.getAudioController().sendCommand(cameraDevice.getChannelId(), 45089,
                    45089, recordBody, new CommandCallback() {
                        @Override
                        public int onResponse(int sessionId, String requestId, int i, byte[] bytes) {
                            ViseLog.i("停止回放视频流成功");
                            eventQuery.startQuery(dayStartTime / 1000, dayEndTime / 1000, currentZone, callback);
                            sendEventQuery(dayStartTime, dayEndTime, callback, currentZone);
                            return -1;
                        }

                        @Override
                        public void onError(String deviceId) {
                            ViseLog.i("停止回放视频流失败");
                            eventQuery.startQuery(dayStartTime / 1000, dayEndTime / 1000, currentZone, callback);
                            sendEventQuery(dayStartTime, dayEndTime, callback, currentZone);
                        }
                    });
        }
    }

    /**
     * Nothing happens without a video view. The file goes under the DCIM Camera folder in a
     * yyyy-MM/screenshot subfolder, named from the current time. The snapshot is shown, saved, and
     * then announced to the media scanner so galleries list it.
     */
    public void saveScreenshot() {
        if (cameraDevice.getVideoController().getVideoView() != null) {
            String childPath = DateFormatUtil.formatNow("yyyy-MM") + "/screenshot";
            String filePath = FileUtils.getDcimFilePath(context, "Camera/" + childPath,
                    VersionUtil.toFileName(DateUtil.getYmdhms(System.currentTimeMillis()) + ".jpg"));
            Bitmap bitmap = cameraDevice.getVideoController().getSnapshot();
            liveView.showBitmapSnapshot(bitmap);
            FileUtils.saveBitmap(filePath, bitmap);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
        }
    }

    public void stopDeviceAudio() {
        cameraDevice.getVideoController().stopAudio(context);
    }

    /**
     * The flag is passed to setSpeakerphone unchanged.
     */
    public void setSpeakerMuted(boolean mute) {
        AudioDevice.getInstance(context).setSpeakerphone(mute);
    }

    public void setVolume(int volume) {
        if (null == cameraDevice) return;
        this.cameraDevice.getVideoController().setVolume(volume);
    }

    /**
     * Synchronized and clears the field, so a later startIdleTimer always creates a fresh timer.
     */
    public synchronized void cancelIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * Replaces any running idle timer with a new one that shows loading after 60000 ms.
     */
    public void startIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        idleTimer = new CountdownTimer();
        idleTimer.timer(60000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long time) {
                if (liveView != null) {
                    liveView.showLoading();
                }
            }
        });
    }

    public void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

    /**
     * Stores the view and registers this presenter for connection status callbacks through
     * DeviceManager.
     */
    public void attachView(AbsLiveView liveView) {
        this.liveView = liveView;
        DeviceManager.addListener(this);
    }

    /**
     * Unregisters first so that no further status callbacks arrive, then drops queued commands and
     * callbacks, disconnects, cancels the timers and clears the view; noVideoTimer is set to null
     * here.
     */
    protected void releaseView() {
        DeviceManager.removeListener(this);
        if (cameraDevice != null) {
            cameraDevice.getAudioController().clearCommands();
            cameraDevice.getAudioController().clearCallbacks();
            cameraDevice.disconnect();
        }
        ViseLog.e("LiveViewPreset onStopPlay Clear Commands");
        cancelReconnectTimer();
        if (noVideoTimer != null) {
            noVideoTimer.cancel();
            noVideoTimer = null;
        }
        if (liveView != null) {
            liveView = null;
        }
    }

    /**
     * Stops the stream commands, abandons a pending event query and cancels the watchdog with its
     * counters zeroed, so a later frame starts it again through onFrameInfo.
     */
    public void cancelNoVideoWatch() {
        stopStreamCommands();
        if (eventQuery != null && eventQuery.isQuerying()) {
            eventQuery.stopQuery();
            liveView.setLoadingVisibility(View.GONE);
        }
        if (noVideoTimer != null) {
            noVideoTimer.cancel();
            prevFrameSeq = 0;
            lastFrameSeq = 0;
            noVideoCounter = 0;
            ViseLog.e("Cancel No Video Timer");
        }
    }

    /**
     * Cancels the pending 45088 event query command, stops the video stream and stops the status
     * channel, in that order.
     */
    public void stopStreamCommands() {
        cameraDevice.getAudioController().cancelCommand(45088);
        cameraDevice.getVideoController().stopStream(cameraDevice);
        cameraDevice.getStatusReporter().stopChannel(cameraDevice.getChannelId());
    }
}
