/*
 * Settings screen for a smart button accessory that is reached through its gateway connection.
 * initData looks up the gateway DeviceConnection by the accessory's gateway id. It then either
 * queries the accessory status at once (connection state 1) or starts a connection and waits for
 * onDeviceStateChanged, while a 10-second timer switches to the offline layout if no state 1
 * arrives. onResume reloads the click and double-click scenes over HTTP into sceneData, which the
 * two list items need before they can open the scene editor. Removing the device unbinds it on the
 * server, drops it from DeviceManager's sub-device lists, sends a command through the gateway and
 * finishes the activity.
 */
package com.briririo.smarthome.business.accessory.smartbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.business.accessory.doorsensor.DoorNickNameActivity;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.event.DoorNickNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.common.log.AppLogger;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

/**
 * 智能按钮设置
 */
public class SmartButtonFrag extends BaseFragment implements CameraEventListener {

    /**
     * settingsLayout and offlineLayout are shown one at a time by showOnlineState, never both.
     */
    private LinearLayout settingsLayout;
    private LinearLayout offlineLayout;
    private TextView deviceNameText;
    private RelativeLayout deviceNameLayout;
    private CustomListItem batteryItem;
    private CustomListItem gatewayItem;
    private CustomListItem singleClickItem;
    private CustomListItem doubleClickItem;
    private ImageView offlineIcon;
    private TextView offlineTips;
    private Button removeButton;

    private String action;
    private DeviceModel device;
    /**
     * Gateway connection found in initData; its channel id and command channel are used by every
     * command this screen sends.
     */
    private DeviceConnection cameraDevice;
    /**
     * Channel id passed to sendCommand; it is refreshed in onDeviceStateChanged when state 1
     * arrives, so the status query uses the channel of the fresh connection.
     */
    private int deviceHandle;
    private IotcCommandChannel cameraCommander;

    private CountdownTimer timeoutTimer;
    /**
     * Scenes from the last fetch with code "0"; while null, taps on the click and double-click
     * items do nothing.
     */
    private SmartButtonSceneData sceneData;

    /**
     * Kept so the warning can be dismissed on timeout, before a repeat warning and in onDestroy.
     */
    private OkDialog lowBatteryDialog;

    public static SmartButtonFrag newInstance() {
        return new SmartButtonFrag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_smartbutton;
    }

    @Override
    protected void bindViews(View view) {
        settingsLayout = (LinearLayout) findView(R.id.ll_settings);
        offlineLayout = (LinearLayout) findView(R.id.ll_offline);
        deviceNameText = (TextView) findView(R.id.tv_device_name);
        deviceNameLayout = (RelativeLayout) findView(R.id.rl_device_name);
        batteryItem = (CustomListItem) findView(R.id.ci_battery);
        gatewayItem = (CustomListItem) findView(R.id.ci_gateway);
        singleClickItem = (CustomListItem) findView(R.id.ci_single_click);
        doubleClickItem = (CustomListItem) findView(R.id.ci_double_click);

        offlineIcon = (ImageView) findView(R.id.iv_devsetting_offline);
        offlineTips = (TextView) findView(R.id.iv_devsetting_offline_tips);

        removeButton = (Button) findView(R.id.btn_door_remove);
    }

    @Override
    protected void initViews() {
        setClickListener(singleClickItem);
        setClickListener(doubleClickItem);
        setClickListener(deviceNameLayout);
        setClickListener(offlineIcon);
        setClickListener(removeButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for the @Subscribe method changeMainView to receive the nickname event.
        setEventBusEnabled(true);
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            device = (DeviceModel) getArguments().getSerializable("accessory_device");
            // An empty or absent action makes onDestroy() disconnect the gateway on teardown. Any other
            // value leaves the connection open.
            action = getArguments().getString("extra_action");
        }

        // Registered here and removed by unregisterListener, either on the first state 1 for this
        // gateway or in onDestroy.
        DeviceManager.addListener(this);
    }

    @Override
    protected void initData() {
        offlineTips.setText("");
        // Precondition: the arguments carried the device and DeviceManager knows its gateway;
        // neither lookup result is null-checked here.
        cameraDevice = DeviceManager.findDevice(device.getGatewayDeviceId());
        deviceHandle = cameraDevice.getChannelId();
        cameraCommander = cameraDevice.getAudioController();

        deviceNameText.setText(device.getDeviceName());
        gatewayItem.setRightText(cameraDevice.getDevice().getDeviceName());
        // State 1 is the value onDeviceStateChanged waits for; with it the query goes out
        // directly, otherwise connectDevice starts a connection and the query follows from the
        // state callback.
        if (cameraDevice.getConnectionState() == 1) {
            queryDeviceStatus();
        } else {
            connectDevice();
        }
    }

    /**
     * Any running timer is cancelled first, so only one timeout can be pending at a time.
     */
    private void startConnectTimeout() {
        cancelConnectTimeout();
        timeoutTimer = new CountdownTimer();
        timeoutTimer.start(10 * 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long remain) {
                hideLoading3();
                onConnectTimeout();
            }
        });
    }

    private void onConnectTimeout() {
        // The timer callback can arrive after the fragment is detached; isAdded keeps the dialog
        // and layouts from being touched then.
        if (isAdded()) {
            if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
                lowBatteryDialog.dismiss();
            }
            showOnlineState(false);
        }
    }

    private void cancelConnectTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            // The new name comes back through DoorNickNameEvent, not the result Intent. onActivityResult()
            // applies it when the request code matches.
            case R.id.rl_device_name:
                Intent deviceNickName = new Intent(getContext(), DoorNickNameActivity.class);
                deviceNickName.putExtra("device_model", device);
                // requestCode is the field checked again in onActivityResult before the stored
                // nickname is applied.
                startActivityForResult(deviceNickName, requestCode);
                break;
            case R.id.ci_single_click:
                // Without fetched scenes the tap is ignored; the extra value sets the single-click
                // scene apart from the double-click one below.
                if (sceneData != null) {
                    Intent sceneInfo = new Intent(getContext(), SceneInfomationActivity.class);
                    sceneInfo.putExtra("scene_detail", sceneData.getClickScene());
                    sceneInfo.putExtra("intent_smart_button", "intent_smart_button_click");
                    SmartButtonFrag.this.startActivity(sceneInfo);
                }
                break;
            case R.id.ci_double_click:
                if (sceneData != null) {
                    Intent sceneInfo = new Intent(getContext(), SceneInfomationActivity.class);
                    sceneInfo.putExtra("scene_detail", sceneData.getDbclickScene());
                    sceneInfo.putExtra("intent_smart_button", "intent_smart_button_double_click");
                    SmartButtonFrag.this.startActivity(sceneInfo);
                }
                break;
            case R.id.btn_door_remove:
                deleteDevice();
                break;
        }
    }

    private void showOnlineState(boolean online) {
        if (online) {
            offlineLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
        } else {
            settingsLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);
        }
    }

    private void queryDeviceStatus() {
        AppLogger.debug("设备在线，获取设备信息");
        // Payload is the device id followed directly by the model code, encoded with the platform
        // default charset and no separator; for example, id "AB" and code "12" give the bytes of
        // "AB12".
        byte[] devicePid = (device.getDeviceId() + device.getModelCode()).getBytes();
        ViseLog.e(devicePid);
        cameraCommander.sendCommand(deviceHandle, 45109, 45109, devicePid, new CommandCallback() {
            @Override
            public int onResponse(int reqId, String error, int reqRet, byte[] body) {
                ViseLog.e("查询外设状态成功");
                ViseLog.e(body);

                // The response can arrive after the fragment is detached; isAdded keeps views and
                // resources from being touched then.
                if (isAdded()) {
                    // 第 16 字节为电量百分比
                    byte electric = body[16];
                    // A value of 5 or less turns the text red and opens the warning; for example,
                    // 5 shows "5%" in red, while 6 shows "6%" in the default color.
                    if (electric <= 5) {
                        batteryItem.setRightTextColor(context.getResources().getColor(R.color.red));
                        showLowBatteryDialog();
                    }
                    batteryItem.setRightText(electric + "%");
                }

                showOnlineState(true);
                return 0;
            }

            @Override
            public void onError(String deviceId) {
                ViseLog.e("查询外设状态失败");
            }
        });
    }

    /**
     * Any earlier warning is closed first so repeated queries never stack two dialogs; with
     * cancelable off, only the dialog's button closes it.
     */
    private void showLowBatteryDialog() {
        if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
            lowBatteryDialog.dismiss();
        }
        final OkDialog dialog = new OkDialog(context, getString(R.string.smartButtonLowBatteryPopTips), getString(R.string.smartButtonLowBatteryPopClose));
        lowBatteryDialog = dialog;
        dialog.setCancelable(false);
        dialog.setListener(new OkDialog.OkDialogListener() {
            @Override
            public void onButtonClick(int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shared by startActivityForResult in onViewClick and the check in onActivityResult.
     */
    private int requestCode = 0x01;
    /**
     * Holds the latest name from DoorNickNameEvent until onActivityResult applies it; starts as an
     * empty string.
     */
    String nickname = "";

    @Subscribe
    public void changeMainView(IEvent event) {
        if (event != null && event instanceof DoorNickNameEvent) {
            DoorNickNameEvent nicknameEvent = (DoorNickNameEvent) event;
            nickname = nicknameEvent.getNickname();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three must hold: RESULT_OK, the matching request code, and a device from the
        // arguments; then both the model and the label take the stored name.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode && device != null) {
            device.setDeviceName(nickname);
            deviceNameText.setText(nickname);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetched on each resume so scene names edited in SceneInfomationActivity show on
        // return.
        fetchSmartButtonScene();
    }

    private void fetchSmartButtonScene() {
        // Cancelling the tag first drops an earlier fetch still in flight, so two responses do not
        // race to fill sceneData.
        ViseHttp.cancelTag("tag_get_smartbutton_scene");
        ViseHttp.GET("/api/family/getSmartButtonActionList")
                .tag("tag_get_smartbutton_scene")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("deviceId", device.getPid())
                .request(new ACallback<BaseResult<SmartButtonSceneData>>() {
                    @Override
                    public void onSuccess(BaseResult<SmartButtonSceneData> data) {
                        AppLogger.debug(data.getData());
                        // Only code "0" replaces sceneData; a null payload then clears it without
                        // touching the labels, and other codes or onFail change nothing.
                        if ("0".equals(data.getCode())) {
                            sceneData = data.getData();
                            if (sceneData != null) {
                                singleClickItem.setRightText(sceneData.getClickScene().getSceneName());
                                doubleClickItem.setRightText(sceneData.getDbclickScene().getSceneName());
                            }
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                    }
                });
    }

    /**
     * The loading indicator stays until the unbind request answers; a non-zero code or a failure
     * shows the message in a dialog and keeps the screen open.
     */
    public void deleteDevice() {

        showLoading3();
        ViseHttp.cancelTag("tag_delete_smartbutton");
        ViseHttp.POST("/api/userdevice/unbind")
                .tag("tag_delete_smartbutton")
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("pid", device.getPid())
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult result) {
                        hideLoading3();
                        if (!"0".equals(result.getCode())) {
                            new OkDialog(getContext(), result.getMsg(),
                                    getString(R.string.commonOkBtnLabel)).show();
                        } else {
                            // 在本地也将该智能按钮删除
                            for (DeviceConnection dev : DeviceManager.subDevices) {
                                // Removing and then breaking at once keeps the for-each from
                                // continuing over a changed list; only the first entry with the
                                // same pid is removed.
                                if (device.getPid().equals(dev.getDevice().getPid())) {
                                    DeviceManager.subDevices.remove(dev);
                                    break;
                                }
                            }
                            for (DeviceConnection dev : DeviceManager.familySubDevices) {
                                if (device.getPid().equals(dev.getDevice().getPid())) {
                                    DeviceManager.familySubDevices.remove(dev);
                                    break;
                                }
                            }
                            AppLogger.info("删除智能按钮成功！");
                            // An 8-byte payload left at Java's default zeros, sent with no
                            // callback, so nothing waits for the gateway's answer before the
                            // activity finishes.
                            byte request[] = new byte[8];
                            cameraCommander.sendCommand(deviceHandle, 45100, 45100, request, null);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading3();
                        new OkDialog(getContext(), errMsg, getString(R.string.commonOkBtnLabel)).show();
                    }
                });
    }

    @Override
    public void onDeviceStateChanged(final DeviceConnection device, final int deviceState) {
        // Only state 1 for this screen's gateway matters; other devices and states are ignored,
        // and the timeout stays armed for them.
        if (cameraDevice != null && cameraDevice.getDeviceId().equals(device.getDeviceId()) && deviceState == 1) {
            unregisterListener();

            // The listener is already removed, so later state changes no longer reach this
            // fragment; the rest runs on the UI thread because it touches views.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading3();
                    cancelConnectTimeout();
                    deviceHandle = device.getChannelId();
                    queryDeviceStatus();
                }
            });
        }
    }

    private void connectDevice() {
        // Loading and the timer start before the connect call, so a state callback that arrives
        // quickly finds a timer to cancel.
        showLoading3();
        startConnectTimeout();
        cameraDevice.connectWithCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (TextUtils.isEmpty(action) && cameraDevice != null) {
            cameraDevice.disconnect();
        }
        // Repeated here because the listener and timer are otherwise removed only on a successful
        // connection.
        unregisterListener();
        cancelConnectTimeout();
        if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
            lowBatteryDialog.dismiss();
        }
        // Both request tags are cancelled so their callbacks do not run against this destroyed
        // fragment.
        ViseHttp.cancelTag("tag_get_smartbutton_scene");
        ViseHttp.cancelTag("tag_delete_smartbutton");
    }

    private void unregisterListener() {
        ViseLog.e("取消注册");
        DeviceManager.removeListener(this);
    }
}
