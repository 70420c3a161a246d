/*
 * Shows one light accessory that is reached through its gateway's command channel. The fragment
 * reads the accessory from its arguments, finds the gateway in DeviceManager and hands both to an
 * RgbPresenter, which reports device state back through the RgbView callbacks. Power, auto and
 * brightness input go to the presenter, and the matching controls update when it reports back.
 * When the gateway is not in connection state 1, a loading dialog and a timer run until a
 * state-change event for that gateway arrives or the timer shows an offline dialog. The power and
 * auto flags kept here together decide whether the brightness controls are usable.
 */
package com.briririo.smarthome.business.accessory.rgb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CameraEventListener;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.accessory.doorsensor.DoorNickNameActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.briririo.smarthome.framework.event.DoorNickNameEvent;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.event.IEvent;
import com.vise.xsnow.event.Subscribe;

public class RgbFrag extends BaseFragment implements CameraEventListener, RgbContract.RgbView {
    /**
     * Request code for the nickname activity started from the name row; onActivityResult compares
     * against it.
     */
    private int requestCode = 1;

    /**
     * Accessory from the "accessory_device" argument; initData dereferences it, so the argument
     * must be supplied.
     */
    private DeviceModel device;

    /**
     * Gateway channel id; replaced and passed to the presenter when the gateway reconnects.
     */
    private int channel;
    private DeviceConnection gateway;
    private IotcCommandChannel camera;
    /**
     * Timer whose tick swaps the loading dialog for the offline dialog; cancelled on reconnection
     * and in onDestroy.
     */
    private CountdownTimer offlineTimer;
    private OkDialog offlineDialog;
    private RgbPresenter presenter;

    private ImageView lightIcon;
    private CustomListItem nameItem;
    private CustomListItem gatewayItem;
    private UISwitchButton autoSwitch;
    private TextView lightnessText;
    private LinearLayout lightnessLayout;
    private SeekBar lightSeekBar;

    private Button removeButton;

    //灯光亮度
    private int brightness;

    //开关状态：0关/1开
    private int powerState = 0;
    //自动模式：0关/1开
    private int autoState = 0;

    public static RgbFrag newInstance() {
        RgbFrag fragment = new RgbFrag();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setEventBusEnabled(true);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            device = (DeviceModel) getArguments().getSerializable("accessory_device");
        }
        // Registers for gateway connection events delivered to onDeviceStatusChanged; removed
        // again after a reconnect or in onDestroy.
        DeviceManager.addListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rgb;
    }

    @Override
    protected void bindViews(View view) {
        lightIcon = (ImageView) findView(R.id.iv_light);

        nameItem = (CustomListItem) findView(R.id.ci_light_name);
        gatewayItem = (CustomListItem) findView(R.id.ci_light_gateway);

        autoSwitch = (UISwitchButton) findView(R.id.uisb_light_auto);

        lightnessText = (TextView) findView(R.id.tv_lighteness);
        lightnessLayout = (LinearLayout) findView(R.id.ll_lighteness);
        lightSeekBar = (SeekBar) findView(R.id.sb_lightSeekBar);
        removeButton = (Button) findView(R.id.btn_light_remove);
    }

    @Override
    protected void initViews() {
        setClickListener(lightIcon);
        setClickListener(nameItem);
        setClickListener(removeButton);
        autoSwitch.setOnCheckedChangeListener(autoSwitchListener);
        lightSeekBar.setOnSeekBarChangeListener(brightnessListener);
    }

    @Override
    protected void initData() {
        // Looks up the gateway by the accessory's gateway id, so the gateway must already be known
        // to DeviceManager; every light command uses the channel and controller taken from it.
        gateway = DeviceManager.findDevice(device.getGatewayDeviceId());
        channel = gateway.getChannelId();
        camera = gateway.getAudioController();

        presenter = new RgbPresenter(getContext(), device, channel, camera);
        presenter.setView(this);

        nameItem.setRightText(device.getDeviceName());
        gatewayItem.setRightText(gateway.getDevice().getDeviceName());

        // State 1 queries the light at once; state 4 shows loading, starts the timer and asks the
        // gateway to connect; state 5 shows loading and starts the timer without a connect call
        // and waits for an event; any other state leaves the screen without data.
        if (gateway.getConnectionState() == 1) {
            presenter.fetchLightInfo();
        } else if (gateway.getConnectionState() == 4) {
            DeviceManager.addListener(this);
            handleOffline();
        } else if (gateway.getConnectionState() == 5) {
            showLoadingDialog();
            DeviceManager.addListener(this);
            startOfflineTimer();
        }
    }

    @Subscribe
    public void changeMainView(IEvent event) {
        // Keeps the name from the latest DoorNickNameEvent; onActivityResult applies it, so the
        // event must arrive before the activity returns.
        if (event != null && event instanceof DoorNickNameEvent) {
            nickname = ((DoorNickNameEvent) event).getNickname();
        }
    }

    String nickname = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The in-memory device and the row are updated only for an OK result on the nickname
        // request.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                if (null != device) {
                    //跟新界面和内存中设备昵称
                    device.setDeviceName(nickname);
                    nameItem.setRightText(nickname);
                }
            }
        }
    }

    // true dims the brightness controls and disables the seek bar
    private void dimBrightnessControls(boolean dim) {
        // Both branches also set the seek bar's enabled state, so this call overrides any earlier
        // setEnabled on it.
        if (dim) {
            lightnessText.setAlpha(0.3f);
            lightnessLayout.setAlpha(0.3f);
            lightSeekBar.setEnabled(false);
        } else {
            lightnessText.setAlpha(1.0f);
            lightnessLayout.setAlpha(1.0f);
            lightSeekBar.setEnabled(true);
        }
    }

    @Override
    protected void onViewClick(View view) {

        switch (view.getId()) {
            case R.id.iv_light:
                // Sends the opposite of the stored state, e.g. stored 0 sends 1; the icon and flag
                // change only when the presenter reports success through onPowerStateChanged.
                presenter.switchPower(powerState == 0 ? 1 : 0);
                break;

            case R.id.ci_light_name:
                Intent intent = new Intent(getContext(), DoorNickNameActivity.class);
                intent.putExtra("device_model", device);
                // The nickname activity receives the device, and its result comes back to
                // onActivityResult under requestCode.
                startActivityForResult(intent, requestCode);
                break;

            case R.id.btn_light_remove:
                final OkCancelDialog dialog = new OkCancelDialog(context,
                        getString(R.string.lightRemoveTips),
                        getString(R.string.doorSensorDeleteBtnLabel),
                        getString(R.string.doorSensorNoBtnLabel));
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming starts the unbind request; the activity finishes only when
                        // onRemoveSuccess is called.
                        removeDevice();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    public void removeDevice() {
        ViseLog.e("删除智能灯");
        presenter.unbindDevice(device);
    }

    /**
     * Sends the new auto mode on each check change; onAutoStateChanged detaches this listener
     * while it sets the switch, so states reported by the device are not sent back.
     */
    CompoundButton.OnCheckedChangeListener autoSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            presenter.setAutoMode(isChecked ? 1 : 0);
        }
    };

    SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only records the value; setProgress from onBrightnessChanged also reaches this
            // method but sends nothing.
            brightness = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // One command per drag, sent when the finger lifts, with the last recorded progress.
            presenter.setBrightness(brightness);
            ViseLog.e("发送设置亮度命令 ：" + brightness);
        }
    };

    @Override
    public void onDeviceStatusChanged(final DeviceConnection connection, final int connectionState) {
        // Posted to the UI thread because the handler touches dialogs, views and the presenter.
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events for other devices are ignored. The new channel is handed to the presenter
                // before the light is queried over it.
                if (gateway.getDeviceId().equals(connection.getDeviceId())) {
                    if (connectionState == 1) {
                        cancelOfflineTimer();
                        hideLoadingDialog();
                        channel = connection.getChannelId();
                        presenter.setChannel(channel);
                        // Stops further connection events once the gateway is back, so the light
                        // is fetched once per reconnection; states other than 1 are ignored.
                        unregisterListener();
                        presenter.fetchLightInfo();
                    }
                }
            }
        });
    }

    private void handleOffline() {
        showLoadingDialog();
        startOfflineTimer();
        // The timer starts before the connect request, so the offline dialog appears if no state-1
        // event arrives.
        gateway.connectWithCallback();
    }

    private void startOfflineTimer() {
        // Cancelling first keeps a single timer running when this method is called again.
        cancelOfflineTimer();
        offlineTimer = new CountdownTimer();
        // The tick hides the loading dialog and shows the offline dialog.
        offlineTimer.start(5000L, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                hideLoadingDialog();
                showOfflineDialog();
            }
        });
    }

    private void showOfflineDialog() {
        // getString needs the fragment to be attached, so nothing is shown otherwise.
        if (isAdded()) {
            // Any earlier dialog is dismissed so that only one offline dialog is on screen.
            if (offlineDialog != null && offlineDialog.isShowing()) {
                offlineDialog.dismiss();
            }
            offlineDialog = new OkDialog(getContext(), getString(R.string.deviceSettingOfflineTips),
                    getString(R.string.commonOkBtnLabel));
            offlineDialog.show();
        }
    }

    private void cancelOfflineTimer() {
        // The timer is null until the first startOfflineTimer call; afterwards the field keeps the
        // cancelled timer.
        if (offlineTimer != null) {
            offlineTimer.cancel();
        }
    }


    @Override
    public void onPowerStateChanged(int powerState) {
        // On enables the switch and seek bar, then dims the brightness row again if auto mode is
        // on, and dimming disables the seek bar; off disables both and dims the row. With power 1
        // and auto 1, the seek bar ends disabled.
        if (powerState == 1) {
            this.powerState = 1;
            lightIcon.setImageResource(R.mipmap.icon_light_setting_on);
            autoSwitch.setEnabled(true);
            lightSeekBar.setEnabled(true);
            if (autoState == 1) {
                dimBrightnessControls(true);
            } else {
                dimBrightnessControls(false);
            }
        } else {
            this.powerState = 0;
            lightIcon.setImageResource(R.mipmap.icon_light_setting_off);
            autoSwitch.setEnabled(false);
            lightSeekBar.setEnabled(false);
            dimBrightnessControls(true);
        }
    }

    @Override
    public void onAutoStateChanged(int autoState) {
        // The listener is removed while setChecked runs, so a state from the device or a rollback
        // does not send a new auto command.
        autoSwitch.setOnCheckedChangeListener(null);
        if (1 == autoState) {
            autoSwitch.setChecked(true);
            dimBrightnessControls(true);
            this.autoState = 1;
        } else {
            autoSwitch.setChecked(false);
            // With power off, the row stays dimmed even when auto mode turns off.
            if (powerState != 0) {
                dimBrightnessControls(false);
            }
            this.autoState = 0;
        }
        autoSwitch.setOnCheckedChangeListener(autoSwitchListener);
    }

    @Override
    public void onBrightnessChanged(int brightness) {
        // This also triggers brightnessListener.onProgressChanged, which only updates the field.
        lightSeekBar.setProgress(brightness);
    }

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    @Override
    public void onRemoveSuccess() {
        // Ends the host activity after the unbind has succeeded.
        getActivity().finish();
    }

    @Override
    public void onAutoSetFailed(int autoSet) {
        // Puts the switch back to its state before the attempt: a failed attempt to set 1 restores
        // 0, and the reverse. Going through onAutoStateChanged means no new command is sent.
        if (autoSet == 1) {
            //发送设置打开命令失败
            onAutoStateChanged(0);
        } else {
            //发送设置关闭命令失败
            onAutoStateChanged(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The offline dialog is not left open while the fragment is paused.
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Keeps connection events and a pending timer tick from reaching this fragment after it is
        // destroyed.
        unregisterListener();
        cancelOfflineTimer();
        super.onDestroy();
    }

    private void unregisterListener() {
        ViseLog.e("取消注册");
        DeviceManager.removeListener(this);
    }

}
