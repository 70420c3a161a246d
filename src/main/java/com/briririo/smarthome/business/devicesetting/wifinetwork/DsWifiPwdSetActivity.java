/*
 * Takes a Wi-Fi password for the access point chosen on the previous screen and sends it to a
 * camera by one of two paths. With action "offline_wifi_set", it goes over Bluetooth in steps.
 * Command "83" carries the SSID. Handler message 131 triggers command "84" with the password, and
 * message 134 delivers the bind result. Otherwise command 45078 goes through the device's command
 * channel, the device is disconnected, and the screen polls for a reconnect. Once the device is
 * back, it is judged by the network it reports. Two shared timers limit each stage, and onDestroy
 * cancels both and unregisters the handler.
 */
package com.briririo.smarthome.business.devicesetting.wifinetwork;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.ble.BlueToothHelper;
import com.briririo.smarthome.business.devicesetting.offlinewifi.OfflineWifiListActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.ble.BleResponseManager;
import com.briririo.smarthome.framework.ble.common.BleHandler;
import com.briririo.smarthome.framework.bluetooth.BleConnectionManager;
import com.briririo.smarthome.framework.event.ConnectEvent;
import com.briririo.smarthome.framework.event.NotifyDataEvent;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.model.BindInfoModel;
import com.olympia.babyruf.R;
import com.vise.baseble.utils.HexUtil;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.event.inner.ThreadMode;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Screen for entering the password; the intent action, the parcelable APInfo, the DeviceModel and
 * the previous SSID in the extras decide which path runs.
 */
public class DsWifiPwdSetActivity extends BaseActivity {


    TextView wifiChooseText;

    CustomEditext passwordEdit;

    private Toolbar toolbar;

    private TextView titleText;

    private TextView rightText;

    private TextView signalTipsText;

    /**
     * Access point chosen earlier; its SSID is sent to the device and its signal drives the
     * weak-signal hint.
     */
    private APInfo apInfo;

    private DeviceModel deviceModel;

    /**
     * Channel from the connection's getAudioController, used here for the configuration and list
     * commands; it stays null when no connection was found.
     */
    private IotcCommandChannel ioControl;

    private int sessionId;

    private final int keyLength = 32;

    private DeviceConnection deviceController;

    /**
     * Intent action; "offline_wifi_set" selects the Bluetooth path in onViewClick and keeps the
     * screen open without a device connection.
     */
    private String action;

    /**
     * SSID the device was on before; empty means a reconnect alone counts as success, otherwise
     * the device must report a different network.
     */
    private String beforeWifiSsid;

    /**
     * Filled from the Wi-Fi list reply with the SSID whose status is 1, then compared with
     * beforeWifiSsid.
     */
    private String currentSsid;

    /**
     * Counts polling ticks without a ready device; cancelReconnectTimer resets it.
     */
    private int retryCount;

    private OkDialog bluetoothFailDialog;

    private WifiPwdHandler bleHandler;

    /**
     * Reused for three phases in turn: the 8 s wait, the repeating reconnect poll, and the 20 s
     * Wi-Fi list timeout; cancelling it before each reassignment keeps only one running.
     */
    private CountdownTimer reconnectTimer;

    /**
     * Limits the Bluetooth exchange to 60 s per stage; it is restarted at each step and cancelled
     * when the bind result arrives.
     */
    private CountdownTimer bindTimer;

    /**
     * Runs reconnect attempts off the polling timer's thread; shutdownExecutor stops it, and
     * isDeviceReady rebuilds it when needed.
     */
    private ExecutorService connectExecutor = Executors.newCachedThreadPool();

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViseLog.e("onCreate");
        setContentView(R.layout.activity_ds_wifi_pwd_set);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        rightText = (TextView) findView(R.id.tv_toolbar_right_content);
        wifiChooseText = (TextView) findView(R.id.tv_wifiset_choose);
        passwordEdit = (CustomEditext) findView(R.id.et_wifiset_passwd);
        signalTipsText = (TextView) findView(R.id.tv_signal_week_tips);

        // 去掉toolbar默认所有的标题
        toolbar.setTitle("");
        titleText.setText(getString(R.string.deviceSettingNetworkConfigPasswdTitle));
        rightText.setText(getString(R.string.deviceSettingNetworkConfigPasswdJoinLabel));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // Throttled to one click per 1000 ms, so a double tap closes the screen only once.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        // The right-hand toolbar text works as the join button and leads to onViewClick.
        registerClickView(rightText);
    }

    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        action = getIntent().getAction();
        apInfo = (APInfo) bundle.getParcelable("intent_key_result_apinfo");
        deviceModel = (DeviceModel) bundle.getSerializable("device_model");
        beforeWifiSsid = bundle.getString("intent_key_before_wifi");
        //初始化基本数据
        deviceController = DeviceManager.findDevice(deviceModel.getDeviceId());
        // If no device is found, sessionId stays 0, and only the Bluetooth set-up of an offline
        // camera goes on; the other sends through the device's connection, so the screen closes.
        if (deviceController != null) {
            sessionId = deviceController.getChannelId();
            ioControl = deviceController.getAudioController();
        } else if (!"offline_wifi_set".equals(action)) {
            finish();
            return;
        }

        // The SSID fills the placeholder of the prompt string; the same string reappears as the
        // empty-password warning.
        wifiChooseText.setText(getString(R.string.deviceSettingNetworkConfigPasswdTips, apInfo.getSsid()));
        updateSignalTips(apInfo);

        // The handler runs on the main looper, so the timer and dialog calls it makes happen on
        // the UI thread; it is removed again in onDestroy.
        bleHandler = new WifiPwdHandler(this, getMainLooper());
        BleResponseManager.getInstance().setListener(bleHandler);
    }

    /**
     * 接收蓝牙设备推送消息
     */
    @Subscribe(threadMode = ThreadMode.SINGLE)
    public void showDeviceNotifyData(NotifyDataEvent receivedata) {
        if (receivedata != null && receivedata.getData() != null
                && receivedata.getBluetoothLeDevice() != null) {
            String data = HexUtil.encodeHexStr(receivedata.getData());
            ViseLog.e("收到数据：" + data);
            BleResponseManager.getInstance().enqueueData(data);
        }
    }

    /**
     * 蓝牙连接状态
     */
    @Subscribe
    public void showConnectedDevice(ConnectEvent connectdata) {
        if (connectdata != null) {
            if (!connectdata.isSuccess() && connectdata.isDisconnected()) {
                // After a successful bind, handleBindResult sets this static flag, so the
                // disconnect that follows is ignored instead of reported.
                if (OfflineWifiListActivity.connectAborted) {
                    return;
                }
                hideLoading2();

                //蓝牙连接断开
                OkDialog dialog = new OkDialog(this, getString(R.string.addMasterNotFoundPromContent), getString(R.string.commonOkBtnLabel));
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onViewClick(View v) {
        //获取wifi密码
        String pwd = passwordEdit.getText().toString();

        if (StringUtil.isEmpty(pwd)) {
            new OkDialog(this, getString(R.string.deviceSettingNetworkConfigPasswdTips, apInfo.getSsid()), getString(R.string.commonOkBtnLabel)).show();
            return;
        }
        // Passwords shorter than 8 characters are rejected before anything is sent. For example,
        // "abc12345" passes and "abc1234" shows the length warning.
        if (pwd.length() < 8) {
            new OkDialog(this, getString(R.string.deviceSettingNetworkConfigPasswdLongTips), getString(R.string.commonOkBtnLabel))
                    .show();
            return;
        }
        //离线wifi的接入
        if ("offline_wifi_set".equals(action)) {
            //判断连接是否处于断开状态
            if (OfflineWifiListActivity.connectedDevice != null && BleConnectionManager.getInstance().isConnected(OfflineWifiListActivity.connectedDevice)) {
                // The 60 s bind timer starts before the first send, so a device that never answers
                // still ends in the failure dialog.
                startBindTimer();
                showLoading2();
                //编码
                String wifiNameStr = BlueToothHelper.encodeString(apInfo.getSsid());
                String cmd = BlueToothHelper.buildCommand("83", wifiNameStr);
                ViseLog.i("即将发送SSID:" + wifiNameStr);
                BleConnectionManager.getInstance().sendDataToConnected(cmd);
            } else {
                ViseLog.e("Bluetooth is disconnect");
                //连接处于断开状态，提示并finish掉
                bluetoothFailDialog = new OkDialog(this, getString(R.string.commonBlueToothConnectFailTips), getString(R.string.commonOkBtnLabel));
                // Not cancelable, so leaving the screen is the only way out while the link is
                // down.
                bluetoothFailDialog.setCancelable(false);
                bluetoothFailDialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int which) {
                        finish();
                    }
                });
                bluetoothFailDialog.show();
            }
        } else {
            showLoading2();
            //发命令
            byte[] chars = IOContolRef.StringPacket.build(apInfo.getSsid(), pwd);
            // The reply's first byte decides the outcome: non-zero is failure. On success, pending
            // requests are cleared and the link is dropped, because the device goes away to join
            // the new network and the reconnect cycle takes over.
            ioControl.sendCommand(sessionId, 45078, 45078, chars, new CommandCallback() {
                @Override
                public int onResponse(int headerTag, String cmd, int avIndex, byte[] content) {
                    //如果返回不等于0  失败
                    if (content[0] != 0) {
                        showConfigFailed();
                        return -1;
                    }

                    //成功
                    if (deviceController != null) {
                        deviceController.getAudioController().clearAllRequests();
                        deviceController.disconnect();
                    }

                    scheduleReconnect();
                    return -1;
                }

                @Override
                public void onError(String message) {
                    //错误
                    cancelReconnectTimer();
                    // The reconnect timer is cancelled first so no poll continues behind the
                    // failure dialog.
                    showConfigFailed();
                }
            });
        }
    }


    /**
     * Waits 8000 ms after a successful set before polling starts, which gives the device time to
     * drop off and rejoin.
     */
    private void scheduleReconnect() {
        cancelReconnectTimer();
        reconnectTimer = new CountdownTimer();
        reconnectTimer.start(8000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                startReconnectPolling();
            }
        });
    }

    /**
     * Hides the progress view and shows a plain failure dialog that leaves the screen open for
     * another try.
     */
    private void showConfigFailed() {
        hideLoading2();
        new OkDialog(DsWifiPwdSetActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.deviceSettingPromOkBtnLabel)).show();
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog and progress view, clears pending channel requests, stops both
        // timers and detaches the BLE handler. Otherwise, late replies or timer ticks would act on
        // a destroyed activity.
        super.onDestroy();
        if (bluetoothFailDialog != null && bluetoothFailDialog.isShowing()) {
            bluetoothFailDialog.dismiss();
        }
        hideLoading2();
        if (ioControl != null)
            ioControl.clearAllRequests();
        cancelBindTimer();
        cancelReconnectTimer();
        if (bleHandler != null) {
            BleResponseManager.getInstance().removeListener(bleHandler);
            bleHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 停止绑定设备的倒计时
     */
    private void cancelBindTimer() {
        if (bindTimer != null) {
            bindTimer.cancel();
        }
    }

    /**
     * 处理设备绑定结果
     */
    private void handleBindResult(BindInfoModel model) {
        ViseLog.i("绑定命令返回");
        hideLoading2();
        ViseLog.i("绑定命令返回 uuid =" + model.getUuid()
                + ",name =" + model.getUser() +
                ",result =" + model.getResult());
        if (model.getResult() == 0) {//绑定成功
            OfflineWifiListActivity.connectAborted = true;
            cancelReconnectTimer();
            OkDialog dialog = new OkDialog(DsWifiPwdSetActivity.this, getString(R.string.deviceSettingsPromSuccessContent),
                    getString(R.string.deviceSettingPromOkBtnLabel));
            dialog.setCancelable(false);
            dialog.setListener(new OkDialog.OkDialogListener() {
                @Override
                public void onButtonClick(int which) {
                    setResult(Activity.RESULT_OK, getIntent().putExtra("intent_key_result_ok", "ok"));
                    finish();
                }
            });
            dialog.show();
        } else {
            //绑定失败
            if (deviceController != null) {
                deviceController.disconnect();
            }
            OkDialog dialog = new OkDialog(DsWifiPwdSetActivity.this, getString(R.string.deviceSettingWifiSetFailTips), getString(R.string.deviceSettingPromOkBtnLabel));
            dialog.setCancelable(false);
            dialog.setListener(new OkDialog.OkDialogListener() {
                @Override
                public void onButtonClick(int which) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
            dialog.show();
        }

    }

    /**
     * SSID命令返回后，发送WIFI密码命令并开始绑定倒计时
     */
    private void sendSsidCommand() {
        //编码
        ViseLog.i("设置SSID命令返回");
        String wifiPwdStr = BlueToothHelper.encodeString(passwordEdit.getText().toString());
        String cmd = BlueToothHelper.buildCommand("84", wifiPwdStr);
        BleConnectionManager.getInstance().sendDataToConnected(cmd);
        startBindTimer();
    }

    /**
     * 设备绑定倒计时，超时提示失败
     */
    private void startBindTimer() {
        cancelBindTimer();
        bindTimer = new CountdownTimer();
        bindTimer.start(60000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                OkDialog dialog = new OkDialog(DsWifiPwdSetActivity.this, getString(R.string.deviceSettingPromFailedContent),
                        getString(R.string.deviceSettingPromOkBtnLabel));
                dialog.setCancelable(false);
                dialog.setListener(new OkDialog.OkDialogListener() {
                    @Override
                    public void onButtonClick(int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * 周期性的重新连接，等待设备配网重启
     */
    private void startReconnectPolling() {
        cancelReconnectTimer();
        reconnectTimer = new CountdownTimer();
        reconnectTimer.startRepeating(1000L, 15000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                retryCount++;
                ViseLog.i("第 " + retryCount + " 次重连");
                // isDeviceReady only starts a reconnect and returns false, so a success is seen on
                // a later tick.
                if (isDeviceReady()) {
                    cancelReconnectTimer();
                    // With no previous network recorded, the device coming back counts as success
                    // without checking which network it joined.
                    if (TextUtils.isEmpty(beforeWifiSsid)) {
                        ViseLog.i("离线配网成功");
                        hideLoading2();
                        shutdownExecutor();
                        showSuccessDialog();
                    } else {
                        requestWifiList();
                        // Replaces the just-cancelled poll with a 20 s limit on the Wi-Fi list
                        // reply; checkWifiSetResult cancels it when the list completes in time.
                        reconnectTimer = new CountdownTimer();
                        //20秒超时
                        reconnectTimer.start(20000L, new CountdownTimer.TickListener() {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                ViseLog.i("获取Wifi列表超时");
                                hideLoading2();
                                cancelReconnectTimer();
                                shutdownExecutor();
                                showFailureDialog();
                            }
                        });
                    }
                } else if (retryCount >= 7) {
                    hideLoading2();
                    cancelReconnectTimer();
                    shutdownExecutor();
                    showFailureDialog();
                }
            }
        });
    }

    /**
     * Asks the device for its Wi-Fi list with an 8-byte zeroed request and gathers replies into
     * apList until one has its second byte set to 1.
     */
    private void requestWifiList() {
        final List<APInfo> apList = new ArrayList<>();
        byte[] listRequest = new byte[8];
        ioControl.sendCommand(sessionId, 45079, 45079, listRequest, new CommandCallback() {
            @Override
            public int onResponse(int cmd, String method, int channel, byte[] data) {
                if (data == null || data.length < 3) {
                    return 0;
                }
                byte ret = data[0];
                byte end = data[1];
                byte count = data[2];


                List<APInfo> apInfos = new ArrayList<>();
                // Records are 40 bytes from offset 8: a 32-byte SSID, then four single bytes for
                // APInfo. The bound stops at records that don't fit; for example, 88 bytes gives
                // at most 2 entries, since the third would need 124.
                for (int i = 0; i < count && i * 40 + 44 <= data.length; i++) {
                    byte[] ssidBytes = new byte[32];
                    System.arraycopy(data, i * 40 + 8, ssidBytes, 0, ssidBytes.length);
                    String ssid;
                    try {
                        ssid = IOContolRef.bytesToString(ssidBytes);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        ssid = null;
                    }
                    APInfo apInfo = new APInfo(ssid, data[i * 40 + 40], data[i * 40 + 41], data[i * 40 + 42], data[i * 40 + 43]);
                    // Entries whose SSID is empty, or failed to decode, are dropped.
                    if (!StringUtil.isEmpty(apInfo.getSsid())) {
                        apInfos.add(apInfo);
                    }
                }

                apList.addAll(apInfos);
                // Replies before the last one only add entries, so the result is judged on the
                // full list.
                if (end != 1)
                    return 0;

                for (APInfo apInfo : apList) {
                    // If more than one entry has status 1, the last one wins.
                    if (apInfo.getStatus() == 1) {
                        currentSsid = apInfo.getSsid();
                    }
                }
                ViseLog.e(apList);
                checkWifiSetResult();
                shutdownExecutor();
                return -1;
            }

            @Override
            public void onError(String message) {
                ViseLog.e(message);
            }
        });
    }

    /**
     * Reached only when beforeWifiSsid is not empty. A device still on the old network counts as
     * failure; any other reported SSID counts as success.
     */
    private void checkWifiSetResult() {
        hideLoading2();
        cancelReconnectTimer();
        if (beforeWifiSsid.equals(currentSsid)) {
            showFailureDialog();
        } else {
            showSuccessDialog();
        }
    }

    /**
     * Cancelable success dialog; it returns RESULT_OK without an extra and closes the screen.
     */
    private void showSuccessDialog() {
        OkDialog dialog = new OkDialog(DsWifiPwdSetActivity.this, getString(R.string.deviceSettingsPromSuccessContent), getString(R.string.deviceSettingPromOkBtnLabel));
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int which) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Not cancelable, so the screen closes only through its button, which still sets RESULT_OK.
     */
    private void showFailureDialog() {
        OkDialog dialog = new OkDialog(DsWifiPwdSetActivity.this, getString(R.string.deviceSettingWifiSetFailTips), getString(R.string.deviceSettingPromOkBtnLabel));
        dialog.setCancelable(false);
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int which) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 停止重连定时器
     */
    private void cancelReconnectTimer() {
        // retryCount is reset only when a timer exists, so it keeps its value while no timer has
        // ever been made.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            retryCount = 0;
        }
    }

    /**
     * 关闭重连线程池
     */
    private void shutdownExecutor() {
        //如果不为空，且未关闭，就去关闭
        if (connectExecutor != null && !connectExecutor.isShutdown()) {
            //停止所有正在执行的任务
            connectExecutor.shutdownNow();
            //当等待500毫秒的时间后，如果还没有完成的话，再去关闭线程池
            try {
                // shutdownNow interrupts running tasks; a second call follows if they haven't
                // ended within 500 ms.
                if (!connectExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    connectExecutor.shutdownNow();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ViseLog.e("ConnectExecutors shutdown Success!");
        }
    }

    /**
     * Connection state 1 counts as ready. Otherwise, a background task reconnects unless the state
     * is 5, and false is returned. A null controller is never ready, so a poll without one runs
     * until the retry limit.
     */
    private boolean isDeviceReady() {
        if (deviceController == null) {
            return false;
        }

        if (deviceController.getConnectionState() == 1) {
            return true;
        }

        ViseLog.e("CheckDeviceUpDateStatus status [" + deviceController.getConnectionState() + "]");
        //线程池不可用时重新创建
        if (connectExecutor == null || connectExecutor.isShutdown()) {
            connectExecutor = Executors.newCachedThreadPool();
        }

        //在线程池中开启重连
        connectExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (deviceController.getConnectionState() == 5) {
                    ViseLog.e("Device [" + deviceController.getDevice().getDeviceName() + "] is connecting");
                } else {
                    ViseLog.e("Device [" + deviceController.getDevice().getDeviceName() + "] reconnect");
                    deviceController.connectWithCallback();
                }
            }
        });

        return false;
    }

    /**
     * 信号强度提示
     */
    public void updateSignalTips(APInfo apInfo) {
        if (apInfo == null) {
            return;
        }

        if (signalTipsText == null) {
            return;
        }

        if (Math.abs(apInfo.getSignal()) > 70) {
            signalTipsText.setVisibility(View.VISIBLE);
        } else {
            signalTipsText.setVisibility(View.GONE);
        }
    }

    /**
     * Sends BLE replies to the activity steps through a weak reference. Messages 132 and 134 reach
     * the timers directly through the inner-class link.
     */
    private class WifiPwdHandler extends BleHandler {
        private WeakReference<DsWifiPwdSetActivity> activityWeakReference;

        public WifiPwdHandler(DsWifiPwdSetActivity activity, Looper looper) {
            super(looper);
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 131 follows the SSID command and sends the password.
                case 131:
                    activityWeakReference.get().sendSsidCommand();
                    break;
                case 132:
                    ViseLog.i("WIFI密码返回命令");
                    // Restarts the 60 s limit, so the wait for the bind result gets its own
                    // window.
                    startBindTimer(); //倒计时开始
                    break;
                case 134:
                    // The bind timer is cancelled before the result is handled, so a late timeout
                    // can't show a second dialog.
                    cancelBindTimer(); //倒计时取消
                    BindInfoModel model = (BindInfoModel) msg.obj;
                    activityWeakReference.get().handleBindResult(model);
                    break;
                default:
                    break;
            }
        }
    }
}
