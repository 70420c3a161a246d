/*
 * Shows and manages one door-sensor accessory that is reached through a gateway camera connection.
 * It reads the accessory from the fragment arguments, looks up its gateway in DeviceManager, and
 * asks the gateway's command channel for the sensor's door, battery and notification state. In
 * connection state 4 it shows unknown values, asks the gateway to reconnect and starts an offline
 * timer. The status listener registered in initData then stops the timer and queries again when
 * the gateway reports back. Clicks open the nickname, notification and position screens, the last
 * two behind an online check, or unbind the accessory over HTTP and then remove it from
 * DeviceManager's lists.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.liveview.NoLiveViewActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.event.DoorNickNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

/**
 * 门磁设置详情页面
 */
public class DoorSensorFrag extends BaseFragment implements CameraEventListener {

    //事件通知、警报通知状态
    public static int eventNotice;
    /**
     * Both fields are static, so the values from the most recent status query are shared by every
     * instance and outlive this fragment. They keep their last value when a query fails or its
     * reply arrives after detach.
     */
    public static int alarmNotice;

    private CustomListItem gatewayItem;
    private DeviceModel deviceModel;
    private Button removeButton;
    private CustomListItem doorStatusItem;
    private CustomListItem batteryItem;
    private CustomListItem notificationItem;
    private CustomListItem positionItem;
    private RelativeLayout deviceNameLayout;
    private TextView deviceNameView;
    private String extraAction;

    /**
     * Tag for the unbind request, so deleteDevice can cancel an earlier request that is still
     * pending before starting a new one.
     */
    private final String deleteTag = "tag_delete_door";
    private DeviceConnection camera;
    private IotcCommandChannel ioControl;
    /**
     * The gateway's channel id, taken from the connection in initData and refreshed when the
     * gateway reports a status change, so later queries use the current channel.
     */
    private int sessionId;
    private CountdownTimer offlineTimer;
    private OkDialog offlineDialog;
    /**
     * Set once the gateway is seen in state 1. The position click accepts it as online even if the
     * connection state has changed since.
     */
    private boolean isOnline = false;

	public static DoorSensorFrag newInstance() {
		DoorSensorFrag fragment = new DoorSensorFrag();
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The event bus flag is set before super.onCreate runs. changeMainView depends on the bus
        // for nickname updates.
        setEventBusEnabled(true);//注册监听
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The model is required: initData dereferences it without a null check, so the
            // fragment must be created with the "accessory_device" argument.
            deviceModel = (DeviceModel) getArguments().getSerializable(
                    "accessory_device");
            // A non-empty "extra_action" stops onDestroy() from disconnecting the gateway.
            extraAction = getArguments().getString(
                    "extra_action");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_sensor;
    }

    @Override
    protected void bindViews(View rootView) {
        doorStatusItem = findView(R.id.ci_door_status);
        batteryItem = findView(R.id.ci_battery);
        gatewayItem = findView(R.id.ci_door_gateway);
        notificationItem = findView(R.id.ci_door_notification);
        positionItem = findView(R.id.ci_door_position);
        removeButton = findView(R.id.btn_door_remove);
        deviceNameView = findView(R.id.tv_device_name);
        deviceNameLayout = findView(R.id.rl_device_name);
    }

    @Override
    protected void initViews() {
        setClickListener(deviceNameLayout);
        setClickListener(removeButton);
        setClickListener(deviceNameView);
        setClickListener(notificationItem);
        setClickListener(positionItem);
    }

    @Override
    protected void initData() {
        // The listener hears about every device, and onDeviceStatusChanged filters by the
        // gateway's id. The gateway must already be in DeviceManager, because findDevice's result
        // is used directly.
        DeviceManager.addListener(this);
        camera = DeviceManager.findDevice(deviceModel.getGatewayDeviceId());
        sessionId = camera.getChannelId();
        ioControl = camera.getAudioController();
        deviceNameView.setText(deviceModel.getDeviceName());
        gatewayItem.setRightText(camera.getDevice().getDeviceName());
        // State 1 counts as online and triggers an immediate query. State 4 shows unknown text and
        // starts a reconnect. Any other state leaves the rows as they are.
        if (camera.getConnectionState() == 1) {
            isOnline = true;
            queryDoorStatus();//主动查询一次状态
        } else if (camera.getConnectionState() == 4) {
            batteryItem.setRightText(getResources().getString(R.string.accessoryUnknownTips));
            doorStatusItem.setRightText(getResources().getString(R.string.accessoryUnknownTips));
            showUnknownStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 查询门磁状态
     */
    private void queryDoorStatus() {
        // The payload is the device id followed directly by the model code, encoded with the
        // platform default charset. The same number is passed as both the request code and the
        // expected response code.
        String content = deviceModel.getDeviceId() + deviceModel.getModelCode();
        byte[] bytes = content.getBytes();
        ioControl.sendCommand(sessionId, 45109, 45109, bytes, new CommandCallback() {
            @Override
            public int onResult(int type, String message, int resultCode, byte[] data) {
                ViseLog.e("查询外设状态成功");
                ViseLog.e(data);
                // The reply can arrive after the fragment is detached, so isAdded guards the
                // getString and view calls. The reply is read at fixed offsets 16 to 19, so it
                // must hold at least 20 bytes.
                if (isAdded()) {
                    //判断门磁开关状态
                    byte doorState = data[17];
                    // A door byte other than 0 or 1 leaves the previous text in place.
                    if (doorState == 0x00) {
                        doorStatusItem.setRightText(getString(R.string.doorSensorDetailStatusClose));
                    } else if (0x01 == doorState) {
                        doorStatusItem.setRightText(getString(R.string.doorSensorDetailStatusOpen));
                    }
                    //判断子模块电池容量
                    byte battery = data[16];
                    // The byte is shown as a percentage, and at 5 or below the text turns red. For
                    // example, 5 gives a red "5%" while 6 keeps the default colour.
                    if (battery <= 5) {
                        batteryItem.setRightTextColor(context.getResources().getColor(R.color.red));
                    }
                    batteryItem.setRightText(battery + "%");
                    //判断事件通知状态
                    byte eventCode = data[18];
                    ViseLog.e("事件通知：" + eventCode);
                    // The notification codes are stored raw in the static fields and are not shown
                    // on this screen.
                    eventNotice = eventCode;
                    byte alarmCode = data[19];
                    ViseLog.e("警报通知：" + alarmCode);
                    alarmNotice = alarmCode;
                }
                return 0;
            }

            @Override
            public void onError(String errorMessage) {
                ViseLog.e("查询外设状态失败");
            }
        });
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            // Unbinding starts only after the user confirms. Cancel just closes the dialog.
            case R.id.btn_door_remove://删除门磁
                final OkCancelDialog dialog = new OkCancelDialog(getContext(),
                        getString(R.string.doorSensorDeleteContentTips),
                        getString(R.string.doorSensorDeleteBtnLabel),
                        getString(R.string.doorSensorNoBtnLabel));
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        deleteDevice();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.ci_door_notification://警报通知
                // Only the live connection state counts here, unlike the position case, which also
                // accepts isOnline.
                if (camera.getConnectionState() != 1) {//判断camera设备是否在线
                    showOfflineDialog();
                    break;
                }
                Intent intent = new Intent(getContext(), DoorNotificationActivity.class);
                intent.putExtra("device_model", deviceModel);
                startActivity(intent);
                break;

            case R.id.ci_door_position://定位
                // Blocked only when the gateway is not in state 1 and no query has marked it
                // online.
                if (camera.getConnectionState() != 1 && !isOnline) {//判断设备是否在线
                    showOfflineDialog();
                    break;
                }
                // Scene pid "system3" opens NoLiveViewActivity with the key "device_model_index".
                // Any other value opens DoorPositionActivity with "accessory_device".
                if ("system3".equals(deviceModel.getScenePid())) {
                    Intent locationIntent = new Intent(getContext(), NoLiveViewActivity.class);
                    locationIntent.putExtra("device_model_index", deviceModel);
                    startActivity(locationIntent);
                } else {
                    Intent intent1 = new Intent(getContext(), DoorPositionActivity.class);
                    intent1.putExtra("accessory_device", deviceModel);
                    startActivity(intent1);
                }
                break;

            // Both the name row and its text open the nickname editor. The new name comes back
            // through DoorNickNameEvent in changeMainView.
            case R.id.rl_device_name:
            case R.id.tv_device_name:
                Intent intent4 = new Intent(getContext(), DoorNickNameActivity.class);
                intent4.putExtra("device_model", deviceModel);
                startActivity(intent4);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 reads the nickname from the hosting activity's intent extra
        // "extra_nickname". An empty value keeps the current name.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String deviceNickName = getActivity().getIntent().getStringExtra("extra_nickname");
                    if (!StringUtil.isEmpty(deviceNickName)) {
                        deviceModel.setDeviceName(deviceNickName);
                        deviceNameView.setText(deviceModel.getDeviceName());
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only DoorNickNameEvent is acted on. It updates both the label and the model, so screens
     * opened later receive the new name.
     */
    @Subscribe
    public void changeMainView(IEvent event) {
        if (event == null) {
            return;
        }
        if (event instanceof DoorNickNameEvent) {//为设备修改昵称
            String nickname = ((DoorNickNameEvent) event).getNickname();
            deviceNameView.setText(nickname);
            if (deviceModel != null) {
                deviceModel.setDeviceName(nickname);
            }
        }
    }

    /**
     * 删除门磁
     */
    public void deleteDevice() {
        ViseLog.e("开始删除");
        // Cancelling the tag first drops any earlier unbind request that is still pending, so only
        // one result is handled.
        ViseHttp.cancelTag(deleteTag);
        showLoading3();
        // Unbinds by the accessory pid, using the token held in MemoryCache. The response is
        // fetched from the network only.
        ViseHttp.POST("/api/userdevice/unbind").tag(deleteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("pid", deviceModel.getPid())
                .cacheMode(CacheMode.ONLY_REMOTE) //只请求网络
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult data) {
                        handleResult(data);
                    }

                    private void handleResult(BaseResult data) {
                        hideLoading3();
                        // Any code other than "0" counts as failure. Its message is shown and
                        // nothing local is removed.
                        if (!"0".equals(data.getCode())) {
                            final OkDialog dialog = new OkDialog(getContext(),
                                    data.getMsg(),
                                    getString(R.string.commonOkBtnLabel));
                            dialog.show();
                            return;
                        }
                        //清除保存的位置信息
                        SpCache SpCache;
                        // The saved position for this device is overwritten with an empty string
                        // in the "sp_position" preferences.
                        SpCache = new SpCache(context, "sp_position");
                        SpCache.put(deviceModel.getDeviceId(), "");

                        ViseLog.i("删除门磁成功！");

                        //删除内存中的camera
                        for (DeviceConnection doorCamera : DeviceManager.subDevices) {
                            if (deviceModel.getPid().equals(doorCamera.getDevice().getPid())) {
                                DeviceManager.subDevices.remove(doorCamera);
                                break;
                            }
                        }
                        for (DeviceConnection doorCamera : DeviceManager.familySubDevices) {
                            if (deviceModel.getPid().equals(doorCamera.getDevice().getPid())) {
                                DeviceManager.familySubDevices.remove(doorCamera);
                                break;
                            }
                        }
                        // After the local cleanup, 8 zero bytes are sent to the gateway as command
                        // 45100 with no callback, and the host activity is closed.
                        byte[] bytes = new byte[8];
                        ioControl.sendCommand(sessionId, 45100, 45100, bytes, null);
                        getActivity().finish();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        final OkDialog dialog = new OkDialog(getContext(),
                                errMsg,
                                getString(R.string.commonOkBtnLabel));
                        dialog.show();
                        hideLoading3();
                    }
                });
    }

    /*
        设备连接状态监听
     */
    @Override
    public void onDeviceStatusChanged(final DeviceConnection device, int oldStatus) {
        // Events for other devices are ignored. For the gateway, a change whose previous status
        // was 1 unregisters this listener, so it acts once. On the UI thread it then adopts the
        // new channel id, stops the offline timer and loading, marks the gateway online and
        // queries again.
        if (camera.getDeviceId().equals(device.getDeviceId()) && oldStatus == 1) {
            unregisterListener();//重连后取消注册
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViseLog.e("====在线====");
                    sessionId = device.getChannelId();
                    cancelOfflineTimer();
                    hideLoading3();
                    isOnline = true;
                    queryDoorStatus();
                }
            });
        }
    }

    /**
     * Used in state 4. It shows loading, starts the offline timer, then asks the gateway to
     * reconnect. Whichever comes first, the timer or the status callback, decides whether the user
     * sees the offline dialog or fresh status.
     */
    private void showUnknownStatus() {
        showLoading3();
        startOfflineTimer();
        camera.connectWithCallback();
    }

    private void startOfflineTimer() {
        // Any earlier timer is cancelled first, so only one timer can show the offline dialog.
        cancelOfflineTimer();
        offlineTimer = new CountdownTimer();
        // When the 10000 ms timer's listener fires without being cancelled, it hides loading and
        // shows the offline dialog.
        offlineTimer.start(10000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                hideLoading3();
                showOfflineDialog();
            }
        });
    }

    private void showOfflineDialog() {
        // Skipped when detached, since the timer can fire after the fragment is gone. An open
        // dialog is dismissed first, so at most one is shown.
        if (isAdded()) {
            if (offlineDialog != null && offlineDialog.isShowing()) {
                offlineDialog.dismiss();
            }
            offlineDialog = new OkDialog(getContext(), getString(R.string.deviceSettingOfflineTips), getString(R.string.commonOkBtnLabel));
            offlineDialog.show();
        }
    }

    private void cancelOfflineTimer() {
        if (offlineTimer != null) {
            offlineTimer.cancel();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (TextUtils.isEmpty(extraAction)) {
            if (camera != null) {
                camera.disconnect();
            }
        }
        unregisterListener();
        cancelOfflineTimer();
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.dismiss();
        }
    }

    private void unregisterListener() {
        ViseLog.e("取消注册");
        DeviceManager.removeListener(this);
    }
}
