/*
 * Shows a single switch that reads and writes a camera's lens setting over the device's command
 * channel. initData looks up the live connection for the device passed in the intent and finishes
 * the screen if there is none; otherwise it queries the current state with command 45102. Each
 * user toggle immediately sends command 45104 with the new state. On the wire, 0 means enabled and
 * 1 means disabled. lensEnabledPending holds the last state the device confirmed, and every
 * failure path resets the switch to it. updateSwitch detaches the listener while it sets the
 * switch, so those programmatic changes never send a command.
 */
package com.briririo.smarthome.business.devicesetting.lensswitch;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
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

public class LensSwitchActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    UISwitchButton switchButton;

    private Toolbar toolbar;
    private TextView titleView;
    private DeviceModel deviceModel;

    private int channelId;
    private IotcCommandChannel cameraSession;
    /**
     * Set only from the query result, whereas lensEnabledPending also follows each successful set.
     */
    private boolean lensEnabled;
    private boolean lensEnabledPending;

    @Override
    protected void initViews() {
    }

    @Override
    protected void onViewClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lensswitch);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        switchButton = (UISwitchButton) findView(R.id.uisb_lensswitch_model);
        // No listener is attached yet, so this initial unchecked state sends nothing.
        switchButton.setChecked(false);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.deviceSettingLenSwitchTitle));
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
    }

    @Override
    protected void initData() {
        deviceModel = (DeviceModel) getIntent().getSerializableExtra("device_model");
        DeviceConnection deviceConnection = DeviceManager.findDevice(deviceModel.getDeviceId());
        if (deviceConnection != null) {
            channelId = deviceConnection.getChannelId();
        } else {
            finish();
            return;
        }
        cameraSession = deviceConnection.getAudioController();
        // The listener is attached only once a connection exists and before the query, and the
        // query result is applied through updateSwitch so it does not echo back as a set command.
        switchButton.setOnCheckedChangeListener(this);
        queryLensState();
    }

    private void queryLensState() {
        showLoading2();
        // query lens state
        byte[] params = new byte[12];
        // The query sends a 12-byte zeroed parameter block; the state is read from the first byte
        // of the response.
        cameraSession.sendCommand(channelId, 45102, 45102, params, new CommandCallback() {
            @Override
            public int onCommandResult(int sessionChannel, String theId, int type, byte[] response) {
                hideLoading2();
                if (response == null) {
                    showQueryFailed();
                    return -1;
                }

                byte status = response[0];
                AppLogger.log(status);
                // A first response byte of 0 means enabled; this sets both the queried state and
                // the last confirmed state.
                lensEnabledPending = lensEnabled = status == 0;
                updateSwitch(lensEnabledPending);
                return -1;
            }

            @Override
            public void onCommandError(String theId) {
                hideLoading2();
                showQueryFailed();
            }
        });
    }

    private void setLensState(final boolean state) {
        showLoading2();
        // set lens state
        byte[] params = new byte[8];
        // The encoding is inverted relative to the switch: checking it sends 0 and unchecking it
        // sends 1, matching the query, where 0 reads back as enabled.
        params[0] = (byte) (state ? 0 : 1);
        cameraSession.sendCommand(channelId, 45104, 45104, params, new CommandCallback() {
            @Override
            public int onCommandResult(int i, String theId, int type, byte[] response) {
                hideLoading2();
                // By now the user has already moved the switch, so a missing response puts it back
                // to the last confirmed state.
                if (response == null) {
                    showQueryFailed();
                    updateSwitch(lensEnabledPending);
                    return -1;
                }

                byte status = response[0];
                // Any non-zero first byte counts as a rejection and is handled like a missing
                // response.
                if (status != 0) {
                    showQueryFailed();
                    updateSwitch(lensEnabledPending);
                    return -1;
                }

                // Only a zero status updates the confirmed state to what was requested.
                lensEnabledPending = state;
                updateSwitch(lensEnabledPending);
                return -1;
            }

            @Override
            public void onCommandError(String theId) {
                // This path does not call hideLoading2 itself; showSetFailed does it before
                // showing the dialog.
                showSetFailed();
                updateSwitch(lensEnabledPending);
            }
        });
    }

    private void updateSwitch(boolean state) {
        // Without detaching first, setChecked would fire onCheckedChanged and send another set
        // command.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(state);
        switchButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // Every user toggle sends a command right away, with no batching or confirmation.
        setLensState(state);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading2();
        // cameraSession stays null when initData finished early for lack of a connection.
        if (cameraSession != null) {
            cameraSession.clearAllRequests();
        }
    }

    private void showSetFailed() {
        hideLoading2();
        new OkDialog(LensSwitchActivity.this,
                getString(R.string.deviceSettingPromFailedContent),
                getString(R.string.commonOkBtnLabel)
        ).show();
    }

    /**
     * Shows the same dialog as showSetFailed, and also clears the loading indicator first for
     * callers that have not.
     */
    private void showQueryFailed() {
        hideLoading2();
        new OkDialog(LensSwitchActivity.this,
                getString(R.string.deviceSettingPromFailedContent),
                getString(R.string.commonOkBtnLabel)
        ).show();
    }

}
