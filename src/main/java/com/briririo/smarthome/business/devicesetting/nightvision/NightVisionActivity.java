/*
 * Shows a single switch for a camera's night-vision mode and keeps it in step with the device over
 * a command channel. initData finds the live connection for the DeviceModel passed in the intent
 * and then queries the current state. The reply sets the switch with its listener detached, so
 * showing the loaded value sends no command. After that, each toggle by the user sends a set
 * command. Errors show a dialog, and a transport failure also flips the switch back to its earlier
 * position.
 */
package com.briririo.smarthome.business.devicesetting.nightvision;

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

public class NightVisionActivity extends DevSettingBaseActivity implements CompoundButton.OnCheckedChangeListener {

    UISwitchButton switchButton;
    /**
     * nightVisionOn holds the value last requested by the user or reported by the device.
     */
    private boolean nightVisionOn, confirmedOn;

    private int channelId;
    private DeviceModel device;
    private IotcCommandChannel cameraChannel;

    private Toolbar toolbar;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_vision);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        switchButton = (UISwitchButton) findView(R.id.uisb_nightvision_model);
        // Stays off until the query reply sets the real state.
        switchButton.setChecked(false);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingNightVisionTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initData() {
        // Expects a DeviceModel extra under "device_model"; without it, device is null and the
        // next line throws.
        device = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection conn = DeviceManager.findDevice(device.getDeviceId());
        // With no live connection the screen closes before any command is sent, which leaves
        // cameraChannel null.
        if (conn == null) {
            finish();
            return;
        }
        channelId = conn.getChannelId();
        cameraChannel = conn.getAudioController();
        // The listener is attached only after the channel is set, so a toggle cannot reach
        // setNightVision with a null channel.
        switchButton.setOnCheckedChangeListener(this);
        queryNightVisionState();
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // The requested state is recorded before sending so that onFailure can invert it to get
        // back the earlier value.
        nightVisionOn = isChecked;
        setNightVision(nightVisionOn);
    }

    private void queryNightVisionState() {
        showLoading2();
        final byte trigger[] = new byte[8];
        // request and response use the same IO type
        cameraChannel.sendCommand(channelId, 45070, 45070, trigger, new CommandCallback() {
            @Override
            public int onResponse(int status, String msg, int type, byte[] data) {
                // A negative parse result counts as a failure; otherwise a value of 1 means on and
                // any other value means off.
                int state = IOContolRef.ByteFlagParser.parse(data);
                hideLoading2();
                if (state < 0) {
                    showQueryFailed();
                } else {
                    nightVisionOn = confirmedOn = state == 1;
                    // The listener is detached around setChecked so that showing the queried state
                    // does not fire a set command.
                    switchButton.setOnCheckedChangeListener(null);
                    switchButton.setChecked(nightVisionOn);
                    switchButton.setOnCheckedChangeListener(NightVisionActivity.this);
                }
                return -1;
            }

            @Override
            public void onFailure(String s) {
                // If the query fails, the switch keeps its initial off position.
                showQueryFailed();
            }
        });
    }

    public void setNightVision(final boolean on) {
        showLoading2();
        final byte trigger[] = new byte[8];
        // Only the first byte carries the flag and the other seven stay zero, so turning the mode
        // on sends 1,0,0,0,0,0,0,0 and turning it off sends all zeros.
        trigger[0] = (byte)(on? 1 : 0);
        cameraChannel.sendCommand(channelId, 45069, 45069, trigger, new CommandCallback() {
            @Override
            public int onResponse(int status, String msg, int type, byte[] data) {
                int state = IOContolRef.ByteFlagParser.parse(data);
                hideLoading2();
                if (state < 0) {
                    // On a negative reply the switch keeps the user's new position, and only the
                    // dialog reports the failure.
                    showSetFailed();
                } else {
                    switchButton.setChecked(on);
                }
                return -1;
            }

            @Override
            public void onFailure(String s) {
                // showSetFailed hides the loading indicator, which this path does not hide itself.
                showSetFailed();
                switchButton.setOnCheckedChangeListener(null);
                // onCheckedChanged already stored the tapped value, so inverting it restores the
                // value from before the tap. For example, a tap to turn on that fails sets
                // nightVisionOn to false and shows the switch off. The listener is detached here,
                // so this revert sends no new command.
                switchButton.setChecked(nightVisionOn = !nightVisionOn);
                switchButton.setOnCheckedChangeListener(NightVisionActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the loading indicator in case a reply is still outstanding when the screen
        // closes.
        hideLoading2();
        // Null when initData closed the screen early because no connection was found.
        if (cameraChannel!=null)
            cameraChannel.clearAllRequests();
    }

    /**
     * Hides the loading indicator before the dialog appears, because failure callbacks may reach
     * here while it is still shown.
     */
    private void showSetFailed(){
        hideLoading2();
        new OkDialog(NightVisionActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel)).show();
    }

    private void showQueryFailed(){
        hideLoading2();
        new OkDialog(NightVisionActivity.this, getString(R.string.deviceSettingPromFailedContent), getString(R.string.commonOkBtnLabel)).show();
    }
}
