/*
 * Shows a switch for one on/off device setting and writes the new value back when the user leaves
 * the screen. initData finds the connection, keeps its channel id and command channel, attaches
 * the switch listener and calls loadState, whose reply sets both enabled and savedEnabled.
 * Toggling the switch only changes enabled. On back navigation an unchanged value closes the
 * screen, while a changed one is sent by setDynamicRange, which closes the screen only when the
 * device replies with a non-negative status.
 */
package com.briririo.smarthome.business.devicesetting.widedynamic;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.camera.IotcCommandChannel;
import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.business.devicesetting.DevSettingBaseActivity;
import com.briririo.smarthome.business.workbench.DeviceManager;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

public class WideDynamicActivity extends DevSettingBaseActivity implements CompoundButton.OnCheckedChangeListener {

    UISwitchButton dynamicSwitch;

    private Toolbar toolbar;
    private TextView titleText;
    /**
     * enabled mirrors the switch, and savedEnabled is the last value the device reported or
     * accepted. The back button compares the two.
     */
    private boolean enabled, savedEnabled;
    private DeviceModel deviceModel;
    private IotcCommandChannel cameraController;
    private int deviceChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wide_dynamic_setting);
    }


    @Override
    protected void initToolbar() {

        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleText = (TextView) findView(R.id.tv_toolbar_title);
        dynamicSwitch = (UISwitchButton) findView(R.id.uisb_widedynamic);
        // This runs before initData attaches the listener, so it does not change enabled.
        dynamicSwitch.setChecked(false);

        toolbar.setTitle("");
        titleText.setText(getString(R.string.wideDynamicRangeTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View view) {
                if (enabled == savedEnabled) {
                    finish();
                } else {
                    // If sending fails, the screen stays open and enabled still differs from
                    // savedEnabled, so the next back press sends the value again.
                    setDynamicRange(enabled);
                }

            }
        });

    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection ioControl = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (ioControl == null) {
            finish();
            return;
        }
        deviceChannel = ioControl.getChannelId();
        cameraController = ioControl.getAudioController();
        // The listener is attached only after a connection is found and before loadState, so the
        // setChecked call in the reply passes through onCheckedChanged with the same value.
        dynamicSwitch.setOnCheckedChangeListener(this);
        loadState();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        enabled = isChecked;
    }


    private void loadState() {
        showLoading2();

        byte[] bytes = new byte[12];

        cameraController.sendCommand(deviceChannel, 45114, 45114, bytes, new CommandCallback() {
            @Override
            public int onResponse(int channelId, String topic, int ioType, byte[] data) {
                ViseLog.e(data);
                // A negative status is treated as failure, 1 as on, and any other non-negative
                // value as off.
                int status = IOContolRef.ByteFlagParser.parse(data);
                ViseLog.e(status);
                hideLoading2();
                if (status < 0) {
                    // error happened
                    showErrorDialog();
                } else {
                    enabled = status == 1;
                    // The loaded value is recorded as saved, so leaving without toggling sends
                    // nothing.
                    savedEnabled = enabled;
                    dynamicSwitch.setChecked(enabled);
                    ViseLog.e(status);
                }
                return -1;
            }

            @Override
            public void onError(String error) {
                hideLoading2();
                OkDialog errorDialog = new OkDialog(WideDynamicActivity.this, WideDynamicActivity.this.getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
                errorDialog.show();
            }
        });

    }

    /**
     * The parameter shadows the field, so the callback writes the field through
     * WideDynamicActivity.this.
     */
    public void setDynamicRange(boolean enabled) {
        showLoading2();
        byte[] bytes = new byte[8];
        // Only the first of the 8 payload bytes carries the value: 1 for on and 0 for off.
        bytes[0] = (byte) (enabled ? 1 : 0);

        cameraController.sendCommand(deviceChannel, 45113, 45113, bytes, new CommandCallback() {
            @Override
            public int onResponse(int channelId, String topic, int ioType, byte[] data) {

                int result = IOContolRef.ByteFlagParser.parse(data);
                hideLoading2();
                if (result < 0) {
                    showFailureDialog();
                } else {
                    // The device's reply becomes the new state, not the requested value, so a
                    // reply of 0 to a request for on sets the switch to off before the screen
                    // closes.
                    WideDynamicActivity.this.enabled = result == 1;
                    savedEnabled = WideDynamicActivity.this.enabled;
                    dynamicSwitch.setChecked(WideDynamicActivity.this.enabled);
                    finish();
                }
                return -1;
            }

            @Override
            public void onError(String error) {
                // showFailureDialog also hides the loading indicator, which this path relies on.
                showFailureDialog();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the loading indicator in case the screen closes while a request is still pending.
        hideLoading2();
    }

    private void showFailureDialog() {
        hideLoading2();
        OkDialog errorDialog = new OkDialog(this, this.getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
        errorDialog.show();
    }

    private void showErrorDialog() {
        hideLoading2();

        OkDialog errorDialog = new OkDialog(this, this.getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel));
        errorDialog.show();
    }
}
