/*
 * Settings page for a doorbell accessory attached to a gateway. It takes the accessory model from
 * its arguments and finds the gateway connection in DeviceManager. If that connection is in state
 * 1, it asks for the battery level over the gateway's command channel; in state 4 it shows
 * loading, starts an offline timer and reconnects. It listens for gateway status changes, and a
 * status 1 report stops the timer and runs the battery query. Clicks open the nickname, feature
 * and position screens or a removal dialog. Removal unbinds the accessory on the server, clears
 * its local records, sends a gateway command and closes the activity.
 */
package com.briririo.smarthome.business.accessory.doorbell;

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
import com.briririo.smarthome.business.accessory.doorsensor.DoorNickNameActivity;
import com.briririo.smarthome.business.accessory.doorsensor.DoorPositionActivity;
import com.briririo.smarthome.business.liveview.NoLiveViewActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.event.DoorNickNameEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.request.PostRequest;

public class DoorBellFrag extends BaseFragment implements CameraEventListener {
    private RelativeLayout nameLayout;
    private TextView nameText;
    private String action;
    private CustomListItem batteryItem;
    private CustomListItem gatewayItem;
    private CustomListItem positionItem;
    private Button removeButton;
    private CustomListItem featureItem;
    private CountdownTimer countdownTimer;
    private OkDialog offlineDialog;
    /**
     * Channel id passed to every sendCommand call. It is taken from the gateway connection and
     * replaced when that connection reports status 1.
     */
    private int sessionId;
    private DeviceConnection cameraDevice;
    private IotcCommandChannel camera;
    /**
     * Tags the unbind request so that a repeated removal cancels any request still in flight
     * before it sends a new one.
     */
    private final String deleteTag = "tag_delete_door";
    private int requestCode = 1;
    /**
     * Last name received through DoorNickNameEvent. It is copied into the model and title only
     * when the nickname screen returns RESULT_OK.
     */
    String nickname = "";
    /**
     * Set only once the gateway has been seen in state 1. It lets the position screen open even if
     * the connection state later reads something else.
     */
    private boolean online = false;
    private DeviceModel deviceModel;

    public static DoorBellFrag newInstance() {
        return new DoorBellFrag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the fragment instance, and with it deviceModel and the
        // connection fields, is kept across configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceModel = (DeviceModel) getArguments().getSerializable("accessory_device");
            // A non-empty action keeps the gateway connected when the page closes; see onDestroy().
            action = getArguments().getString("extra_action");
        }
        // Registers for onStatusChanged callbacks. unregisterEvents removes the registration once
        // the gateway comes online or the page is destroyed.
        DeviceManager.addListener(this);
    }

    @Override
    protected void bindViews(View view) {
        nameLayout = findView(R.id.rl_device_name);
        batteryItem = findView(R.id.ci_battery);
        gatewayItem = findView(R.id.ci_door_gateway);
        positionItem = findView(R.id.ci_door_position);
        removeButton = findView(R.id.btn_door_remove);
        nameText = findView(R.id.tv_device_name);
        featureItem = findView(R.id.ci_door_feature);
    }

    @Override
    protected void initViews() {
        setOnClick(nameLayout);
        setOnClick(removeButton);
        setOnClick(nameText);
        setOnClick(featureItem);
        setOnClick(positionItem);
    }

    @Override
    protected void initData() {
        DeviceManager.addListener(this);
        // Requires the arguments to hold a model whose gateway id DeviceManager can find. Without
        // that, these dereferences fail before any view is filled.
        cameraDevice = DeviceManager.findDevice(deviceModel.getGatewayDeviceId());
        sessionId = cameraDevice.getChannelId();
        camera = cameraDevice.getAudioController();
        nameText.setText(deviceModel.getDeviceName());
        gatewayItem.setRightText(cameraDevice.getDevice().getDeviceName());
        // Only states 1 and 4 are handled. Any other state leaves the battery text unchanged and
        // starts no query, timer or reconnect.
        if (cameraDevice.getConnectionState() == 1) {
            online = true;
            queryDeviceStatus();
        } else if (cameraDevice.getConnectionState() == 4) {
            batteryItem.setRightText(getResources().getString(R.string.accessoryUnknownTips));
            handleOffline();
        }
    }

    private void queryDeviceStatus() {
        // The payload is the device id followed by the model code, encoded with the platform
        // default charset. For example, id "A1" and code "B" send the bytes of "A1B".
        String str = deviceModel.getDeviceId() + deviceModel.getModelCode();
        byte[] authAuthStr = str.getBytes();
        ViseLog.e(str);
        ViseLog.e(authAuthStr);
        camera.sendCommand(sessionId,
                45109,
                45109,
                authAuthStr, new CommandCallback() {
                    @Override
                    public int onResponse(int sessionId, String protocol, int channelIndex, byte[] customParams) {
                        ViseLog.e("查询外设状态成功");
                        ViseLog.e(customParams);
                        // The reply can arrive after the fragment has been detached, so views and
                        // resources are touched only while it is still added.
                        if (isAdded()) {
                            // The byte at index 16 of the reply is shown as a percentage. A value
                            // of 4 shows "4%" in red, and 50 shows "50%". Nothing here resets the
                            // red colour once it has been set.
                            byte power = customParams[16];
                            if (power <= 5) {
                                batteryItem.setRightTextColor(context.getResources().getColor(R.color.red));
                            }
                            batteryItem.setRightText(power + "%");
                        }
                        return 0;
                    }

                    @Override
                    public void onFailure(String error) {
                        ViseLog.e("查询外设状态失败");
                    }
                });
    }

    private void startOfflineTimer() {
        // Cancelling first leaves at most one timer running.
        cancelOfflineTimer();
        countdownTimer = new CountdownTimer();
        countdownTimer.start(10000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // When the timer fires, the loading view is hidden and the offline dialog appears.
                // onStatusChanged cancels the timer if the gateway reports status 1 first.
                hideLoading3();
                showOfflineDialog();
            }
        });
    }

    private void showOfflineDialog() {
        if (isAdded()) {
            // Any visible copy is dismissed first, so only one offline dialog is on screen at a
            // time.
            if (offlineDialog != null && offlineDialog.isShowing()) {
                offlineDialog.dismiss();
            }
            offlineDialog = new OkDialog(getContext(), getString(R.string.deviceSettingOfflineTips), getString(R.string.commonOkBtnLabel));
            offlineDialog.show();
        }
    }

    private void cancelOfflineTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.rl_device_name:
            case R.id.tv_device_name:
                Intent intent = new Intent(getContext(), DoorNickNameActivity.class);
                intent.putExtra("device_model", this.deviceModel);
                startActivityForResult(intent, this.requestCode);
                break;
            case R.id.ci_door_feature:
                startActivity(new Intent(getContext(), DoorBellFeaturesActivity.class));
                break;
            case R.id.ci_door_position:
                // The position screen is blocked only when the state is not 1 and the page has
                // never marked the gateway online.
                if (cameraDevice.getConnectionState() != 1 && !online) {
                    showOfflineDialog();
                    return;
                }
                Intent intent1;
                // Accessories whose scene pid is "system3" open NoLiveViewActivity under a
                // different extra key. All others open DoorPositionActivity.
                if ("system3".equals(deviceModel.getScenePid())) {
                    intent1 = new Intent(getContext(), NoLiveViewActivity.class);
                    intent1.putExtra("device_model_index", this.deviceModel);
                } else {
                    intent1 = new Intent(getContext(), DoorPositionActivity.class);
                    intent1.putExtra("accessory_device", this.deviceModel);
                }
                startActivity(intent1);
                break;
            case R.id.btn_door_remove:
                // The unbind request starts only after the user confirms. Either button closes the
                // dialog.
                final OkCancelDialog okCancelDialog = new OkCancelDialog(getContext(),
                        getString(R.string.doorSensorDeleteContentTips), getString(R.string.doorSensorDeleteBtnLabel),
                        getString(R.string.doorSensorNoBtnLabel));
                okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        okCancelDialog.dismiss();
                        deleteDevice();
                    }

                    @Override
                    public void onCancel() {
                        okCancelDialog.dismiss();
                    }
                });
                okCancelDialog.show();
                break;
        }
    }

    @Subscribe
    public void changeMainView(IEvent event) {
        // Only nickname events update the cached name; every other event is ignored.
        if (event != null && event instanceof DoorNickNameEvent) {
            nickname = ((DoorNickNameEvent) event).getNickname();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If no event arrived, the name is set to the empty string.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            if (this.deviceModel != null) {
                this.deviceModel.setDeviceName(this.nickname);
                this.nameText.setText(this.nickname);
            }
        }
    }

    public void deleteDevice() {
        ViseLog.e("删除门铃");
        showLoading3();
        ViseHttp.cancelTag(deleteTag);

        // Sends the session token from the memory cache and the accessory pid.
        PostRequest request = ViseHttp.POST("/api/userdevice/unbind")
                .tag(deleteTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("pid", deviceModel.getPid())
                .cacheMode(CacheMode.ONLY_REMOTE);
        request.request(new ACallback<BaseResult>() {
            @Override
            public void onSuccess(BaseResult data) {
                handleResult(data);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading3();
                OkDialog dialog = new OkDialog(getContext(), errMsg,
                        DoorBellFrag.this.getString(R.string.commonOkBtnLabel));
                dialog.show();
            }

            public void handleResult(BaseResult result) {
                hideLoading3();
                // Any code other than "0" shows the server message and keeps the page open, with
                // local data untouched.
                if (!"0".equals(result.getCode())) {
                    OkDialog dialog = new OkDialog(getContext(), result.getMsg(),
                            DoorBellFrag.this.getString(R.string.commonOkBtnLabel));
                    dialog.show();
                    return;
                }
                // Clears the accessory's saved position by writing an empty string under its
                // device id in the "sp_position" store.
                new SpCache(context, "sp_position").put(deviceModel.getDeviceId(), "");
                // Breaking straight after remove stops the loop before the iterator advances
                // again. As a result, only the first entry with a matching pid is removed from
                // each list.
                for (DeviceConnection sub : DeviceManager.subDevices) {
                    if (deviceModel.getPid().equals(sub.getDevice().getPid())) {
                        DeviceManager.subDevices.remove(sub);
                        break;
                    }
                }
                for (DeviceConnection sub : DeviceManager.familySubDevices) {
                    if (deviceModel.getPid().equals(sub.getDevice().getPid())) {
                        DeviceManager.familySubDevices.remove(sub);
                        break;
                    }
                }
                ViseLog.i("删除门铃成功！");
                byte[] bytes = new byte[8];
                // Sends an 8-byte buffer with command 45100 and no callback, so its result is not
                // observed before the activity closes.
                camera.sendCommand(sessionId,
                        45100,
                        45100,
                        bytes, null);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onStatusChanged(final DeviceConnection device, int status) {
        // Reacts only when this page's gateway reports status 1. Unregistering at once means later
        // reports are ignored.
        if (cameraDevice.getDeviceId().equals(device.getDeviceId())
                && status == 1) {
            unregisterEvents();
            // The views and the dialog timer are handled on the UI thread because the callback may
            // come from elsewhere.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading3();
                    cancelOfflineTimer();
                    // Takes the channel id from the reporting connection, since the channel id
                    // read in initData may be out of date after reconnecting.
                    sessionId = device.getChannelId();
                    online = true;
                    queryDeviceStatus();
                }
            });
        }
    }

    /**
     * Loading and the timer start before the connect call, so a status report that arrives quickly
     * still finds a timer to cancel.
     */
    private void handleOffline() {
        showLoading3();
        startOfflineTimer();
        cameraDevice.connectWithCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The gateway is disconnected only when no action was passed in, where null counts as
        // empty.
        if (TextUtils.isEmpty(action) && cameraDevice != null) {
            ViseLog.e("断开连接");
            cameraDevice.disconnect();
        }
        unregisterEvents();
        cancelOfflineTimer();
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.dismiss();
        }
    }

    private void unregisterEvents() {
        ViseLog.e("取消注册");
        DeviceManager.removeListener(this);
    }

    /**
     * 加载界面布局文件资源Id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_bell;
    }
}
