/*
 * Shows two switches for a door sensor, event notification and siren, and sends each change to the
 * sensor's gateway as a command. The switches start from the static DoorSensorFrag.eventNotice and
 * alarmNotice, and each change the device confirms is written back there. initData finds the
 * gateway connection named by the sensor model and takes its channel id and command session. If
 * the device reports failure or the command errors, the switch is flipped back under the
 * revertingSwitch flag, so the revert sends no second command, and a failure dialog appears.
 */
package com.briririo.smarthome.business.accessory.doorsensor;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

public class DoorNotificationActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleText;
    private UISwitchButton notificationSwitch;
    private UISwitchButton sireneSwitch;

    private DeviceModel deviceModel;
    /**
     * Commands go through this gateway connection's channel and session rather than straight to
     * the sensor.
     */
    private DeviceConnection gatewayDevice;
    private IotcCommandChannel deviceSession;
    private int deviceChannel;
    /**
     * This flag is true only while revertSwitch changes a switch from code; both listeners ignore
     * any change made while it is set.
     */
    private boolean revertingSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_notification);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        notificationSwitch = (UISwitchButton) findView(R.id.uisb_door_notification);
        sireneSwitch = (UISwitchButton) findView(R.id.uisb_door_sirene_swith);

        toolbar.setTitle("");
        titleText.setText(getString(R.string.doorSensorNotificationTitle));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // A stored 1 shows the switch on, and any other value, 0 included, shows it off. If these
        // run before initViews attaches the listeners, restoring them sends no command.
        notificationSwitch.setChecked(DoorSensorFrag.eventNotice == 1);
        sireneSwitch.setChecked(DoorSensorFrag.alarmNotice == 1);
    }

    @Override
    protected void initViews() {

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change of the switch, except a revert after a failed setting, sends a
                // command to the device.
                if (revertingSwitch) {
                    return;
                }
                showLoading2();
                setNotification((byte)(isChecked ? 1: 0));
            }
        });
        sireneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (revertingSwitch) {
                    return;
                }
                showLoading2();
                setSirene((byte)(isChecked ? 1: 0));
            }
        });
    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        // The gateway is looked up by the gateway id stored on the sensor's model.
        gatewayDevice = DeviceManager.findDevice(deviceModel.getGatewayDeviceId());
        if (gatewayDevice == null) {
            //找不到网关设备时关闭页面
            finish();
            return;
        }
        deviceChannel = gatewayDevice.getChannelId();
        deviceSession = gatewayDevice.getAudioController();
    }

    /**
     * This restores the state from before the user's change: value is what was requested, so a
     * failed request for 1 turns the switch off and a failed request for 0 turns it on.
     */
    private void revertSwitch(UISwitchButton switchButton, byte value) {
        // With the flag raised around setChecked, the listener returns instead of sending the old
        // value back to the device.
        revertingSwitch = true;
        switchButton.setChecked(value != 1);
        revertingSwitch = false;
    }

    private void showFailDialog()
    {
        OkDialog failDialog = new OkDialog(context, context.getString(R.string.deviceSettingPromFailedContent), context.getString(R.string.commonOkBtnLabel));
        failDialog.show();
    }

    /**
     * 事件通知
     */
    private void setNotification(final byte value) {
        showLoading2();
        byte[] id = deviceModel.getDeviceId().getBytes();
        byte[] states = new byte[1];
        states[0] = value;
        // In the payload, the device id bytes start at offset 0 and the state byte follows them,
        // with the rest left zero. For example, a 6-byte id fills bytes 0-5, the state sits at
        // byte 6, and bytes 7-19 stay 0.
        byte[] dataBuf = new byte[20];
        System.arraycopy(id, 0, dataBuf, 0, id.length);
        System.arraycopy(states, 0, dataBuf, id.length, states.length);
        ViseLog.e("设置通知：" + value);
        ViseLog.e(dataBuf);

        // The same command number goes in both code arguments on the gateway's channel, and the
        // reply arrives in onCommandResult or onError.
        deviceSession.sendCommand(deviceChannel, 45110,
                45110,
                dataBuf, new CommandCallback() {
                    @Override
                    public int onCommandResult(int command, String msgId, int result, byte[] data) {
                        hideLoading2();
                        // A negative first reply byte means the device refused the setting. A zero
                        // or positive byte counts as success and is stored, so the next visit
                        // starts from it.
                        if (data[0] < 0) {
                            revertSwitch(notificationSwitch, value);
                            showFailDialog();
                        } else {
                            DoorSensorFrag.eventNotice = value;
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String msgId) {
                        hideLoading2();
                        // A transport error also reverts the switch, so it again shows its state
                        // from before the change.
                        revertSwitch(notificationSwitch, value);
                        showFailDialog();
                    }
                });
    }

    /**
     * 警笛提示
     */
    private void setSirene(final byte value) {
        // The payload layout and reply handling match setNotification; only the command number,
        // the reverted switch and the stored field alarmNotice differ.
        showLoading2();
        byte[] id = deviceModel.getDeviceId().getBytes();
        byte[] states = new byte[1];
        states[0] = value;
        byte[] dataBuf = new byte[20];
        System.arraycopy(id, 0, dataBuf, 0, id.length);
        System.arraycopy(states, 0, dataBuf, id.length, states.length);
        ViseLog.e("设置通知：" + value);
        ViseLog.e(dataBuf);

        deviceSession.sendCommand(deviceChannel, 45111,
                45111,
                dataBuf, new CommandCallback() {
                    @Override
                    public int onCommandResult(int command, String msgId, int result, byte[] data) {
                        hideLoading2();
                        if (data[0] < 0) {
                            revertSwitch(sireneSwitch, value);
                            showFailDialog();
                        } else {
                            DoorSensorFrag.alarmNotice = value;
                        }
                        return -1;
                    }

                    @Override
                    public void onError(String msgId) {
                        hideLoading2();
                        revertSwitch(sireneSwitch, value);
                        showFailDialog();
                    }
                });
    }

    @Override
    protected void onViewClick(View view) {

    }
}
